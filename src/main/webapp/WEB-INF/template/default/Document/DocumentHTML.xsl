<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML view of a document (com.mirirel.document.XMLProcessor with xsl=HTML,
  "Document/DocumentHTML.xsl"). Input: the output of "Document/DocumentComment.xsl" (a "view"
  element: the document, then its comments), or the document alone.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>

<xsl:param name="uriusertitle"/>
<xsl:param name="filename"/>

<xsl:template match="/">
  <html>
    <head><title><xsl:value-of select="$uriusertitle"/><xsl:if test="not($uriusertitle)"><xsl:value-of select="$filename"/></xsl:if></title></head>
    <body>
      <xsl:apply-templates select="view/*[not(self::comments)] | *[not(self::view)]"/>
      <xsl:apply-templates select="view/comments"/>
    </body>
  </html>
</xsl:template>

<!-- The generated information of a PSML document is not shown -->
<xsl:template match="documentinfo | fragmentinfo | metadata"/>

<xsl:template match="*">
  <div class="{local-name()}">
    <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
    <xsl:apply-templates/>
  </div>
</xsl:template>

<xsl:template match="heading | title">
  <h2><xsl:apply-templates/></h2>
</xsl:template>

<xsl:template match="para">
  <p><xsl:apply-templates/></p>
</xsl:template>

<xsl:template match="xref | blockxref">
  <a href="{@href}"><xsl:apply-templates/></a>
</xsl:template>

<xsl:template match="comments">
  <div class="comments">
    <h2>Comments</h2>
    <xsl:apply-templates select="comment"/>
  </div>
</xsl:template>

<xsl:template match="comment">
  <div class="comment" id="comment-{@id}">
    <h3><xsl:value-of select="title"/></h3>
    <p class="author"><xsl:value-of select="author"/></p>
    <xsl:for-each select="content"><div class="content"><xsl:copy-of select="node()"/></div></xsl:for-each>
    <xsl:apply-templates select="comment"/>
  </div>
</xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  Document data with its comments (com.mirirel.document.XMLProcessor, "Document/DocumentComment.xsl").
  Input: the root of the template data, with "document" (the content of the document) and
  "documentcomments" (its URI, with the comments of each locator and their replies).
  Output: a "view" element holding the document's root element, then its comments.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>

<xsl:template match="/root">
  <view>
    <xsl:copy-of select="document/*"/>
    <comments>
      <xsl:apply-templates select="documentcomments/locators/locator/xlinksforlocator/locatorforxlink/xlink"/>
    </comments>
  </view>
</xsl:template>

<xsl:template match="xlink">
  <comment id="{id}" role="{contentrole}">
    <xsl:if test="ancestor::locator"><xsl:attribute name="fragment"><xsl:value-of select="ancestor::locator[1]/fragment"/></xsl:attribute></xsl:if>
    <xsl:if test="status"><xsl:attribute name="status"><xsl:value-of select="status"/></xsl:attribute></xsl:if>
    <title><xsl:value-of select="contenttitle"/></title>
    <author><xsl:value-of select="normalize-space(concat(member/firstname, ' ', member/surname, ' ', authorname))"/></author>
    <xsl:if test="date"><date><xsl:value-of select="date"/></date></xsl:if>
    <xsl:for-each select="contents/content">
      <content type="{type}"><xsl:copy-of select="data/node()"/></content>
    </xsl:for-each>
    <xsl:apply-templates select="replies/xlink"/>
  </comment>
</xsl:template>

</xsl:stylesheet>

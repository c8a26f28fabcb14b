<?xml version="1.0" encoding="UTF-8"?>
<!--
  One fragment of an XML document (com.mirirel.document.XMLContentResolver,
  "Common/DocumentEditXML.xsl"). Input: the output of the data view ("Common/DocumentXLink.xsl").
  Output: the first element whose id is "fragment" (with its ps:versions); with "fragmentinfo",
  wrapped in a "document-fragment" element.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>

<xsl:param name="fragment"/>
<xsl:param name="fragmentinfo" select="'false'"/>

<xsl:template match="/">
  <xsl:variable name="element" select="(//*[@id = $fragment])[1]"/>
  <xsl:choose>
    <xsl:when test="$fragmentinfo = 'true'">
      <document-fragment id="{$fragment}"><xsl:copy-of select="$element"/></document-fragment>
    </xsl:when>
    <xsl:otherwise><xsl:copy-of select="$element"/></xsl:otherwise>
  </xsl:choose>
</xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  Data view (com.mirirel.document.XMLProcessor with xformat=data.xsl): the data of the document
  as it is given to the document views, unchanged.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8"/>

<xsl:template match="/">
  <xsl:copy-of select="node()"/>
</xsl:template>

</xsl:stylesheet>

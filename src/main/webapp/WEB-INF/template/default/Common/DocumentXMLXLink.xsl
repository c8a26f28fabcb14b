<?xml version="1.0" encoding="UTF-8"?>
<!--
  Data view of an XML document with its XLinks, for document or fragment information
  (com.mirirel.document.XMLContentResolver, "Common/DocumentXMLXLink.xsl"): the same output as
  "Common/DocumentXLink.xsl".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="DocumentXLink.xsl"/>
</xsl:stylesheet>

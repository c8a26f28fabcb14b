<?xml version="1.0" encoding="UTF-8"?>
<!--
  Message page (Settings.messagePage): the objects "title", "status", "message", "link" and
  "linkLabel" that the rules add to the page's XML.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/root">
    <html>
      <head><title><xsl:value-of select="title"/></title></head>
      <body class="{status}">
        <h1><xsl:value-of select="title"/></h1>
        <p class="message"><xsl:value-of select="message"/></p>
        <xsl:if test="link">
          <p><a href="{link}"><xsl:value-of select="linklabel"/></a></p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>

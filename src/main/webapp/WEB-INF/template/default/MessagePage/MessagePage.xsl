<?xml version="1.0" encoding="UTF-8"?>
<!--
  Message page (Settings.messagePage): a title, a status, a message and an optional link, as
  added to the XTemplate by Permissions.displayAccessDenied, GroupRule and MemberForGroupRule.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>

<xsl:template match="/root">
  <html>
    <head><title><xsl:value-of select="title"/></title></head>
    <body class="{status}">
      <h1><xsl:value-of select="title"/></h1>
      <p><xsl:value-of select="message"/></p>
      <xsl:if test="link">
        <p><a href="{link}"><xsl:value-of select="linklabel"/></a></p>
      </xsl:if>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  Email "accept-comment" (com.mirirel.mail.EmailTemplate), built by com.mirirel.mail.EmailSender.
  The title of the page is the subject of the email.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>

<xsl:template match="/root">
  <xsl:variable name="c" select="wo-constant"/>
  <xsl:variable name="home" select="concat($c/websitescheme, '://', $c/websiteaddress, ':', $c/websiteport, $c/siteprefix, '/', groupname, '/home')"/>
  <html>
    <head><title>[<xsl:value-of select="groupname"/>] Comment to accept: <xsl:value-of select="xlink/contenttitle"/></title></head>
    <body>
      <p><xsl:value-of select="concat(xlink/member/firstname, ' ', xlink/member/surname)"/> submitted a comment to the group <xsl:value-of select="groupname"/>, which needs your approval as moderator:</p>
      <p><b><xsl:value-of select="xlink/contenttitle"/></b></p>
      <xsl:for-each select="xlink/content[starts-with(type, 'text/plain')]"><p><xsl:value-of select="data"/></p></xsl:for-each>
      <p><a href="{$home}"><xsl:value-of select="$home"/></a></p>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  Email "new-uri" (com.mirirel.mail.EmailTemplate), built by com.mirirel.mail.EmailSender.
  The title of the page is the subject of the email.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>

<xsl:template match="/root">
  <xsl:variable name="c" select="wo-constant"/>
  <xsl:variable name="home" select="concat($c/websitescheme, '://', $c/websiteaddress, ':', $c/websiteport, $c/siteprefix, '/', groupname, '/home')"/>
  <html>
    <head><title>[<xsl:value-of select="groupname"/>] New files: <xsl:value-of select="xlink/contenttitle"/></title></head>
    <body>
      <p><xsl:value-of select="concat(author/firstname, ' ', author/surname)"/> added files to the group <xsl:value-of select="groupname"/>:</p>
      <p><b><xsl:value-of select="xlink/contenttitle"/></b></p>
      <xsl:for-each select="xlink/content[starts-with(type, 'text/plain')]"><p><xsl:value-of select="data"/></p></xsl:for-each>
      <p><a href="{$home}"><xsl:value-of select="$home"/></a></p>
    </body>
  </html>
</xsl:template>

</xsl:stylesheet>

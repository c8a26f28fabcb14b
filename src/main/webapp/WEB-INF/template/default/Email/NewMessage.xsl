<?xml version="1.0" encoding="UTF-8"?>
<!--
  Notification email of a comment (com.mirirel.mail.NewNotificationSender, Settings.memberNewMessage).
  Parameter "output": "message" gives the whole HTML message around the text "contents";
  "wrapper" gives what goes around a received message inside its body (split at the comment
  INSERT CONTENT HERE), with the text version of the message in the div "text-content".
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:param name="output" select="'message'"/>

<xsl:template match="/root">
  <xsl:variable name="link" select="concat(uri/scheme, '://', uri/host/name, ':', uri/port, uri/path)"/>
  <xsl:choose>
    <xsl:when test="$output = 'wrapper'">
      <div class="text-content"><xsl:value-of select="contents" disable-output-escaping="yes"/>
        <xsl:value-of select="concat('&#10;&#10;-- &#10;', $link)" disable-output-escaping="yes"/></div>
      <xsl:comment> INSERT CONTENT HERE </xsl:comment>
      <hr/><p><a href="{$link}"><xsl:value-of select="uri/displaytitle"/></a></p>
    </xsl:when>
    <xsl:otherwise>
      <html>
        <head><title><xsl:value-of select="xlink/contenttitle"/></title></head>
        <body>
          <div style="white-space:pre-wrap"><xsl:value-of select="contents"/></div>
          <hr/><p><a href="{$link}"><xsl:value-of select="uri/displaytitle"/></a></p>
        </body>
      </html>
    </xsl:otherwise>
  </xsl:choose>
</xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  Home page of a new group (Settings.groupHomePage), written as "index.xml" into the folder of
  the group by com.mirirel.rule.GroupRule.createDefaultDocuments when the kit documents have none.
  Objects used: groupname, description, message.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

<xsl:template match="/root">
  <xsl:processing-instruction name="stylesheet">format="standard" title="Home Page"</xsl:processing-instruction>
  <document level="portable">
    <documentinfo>
      <uri title="Home Page"/>
    </documentinfo>
    <section id="title">
      <fragment id="1">
        <heading level="1"><xsl:value-of select="groupname"/></heading>
        <xsl:if test="description"><para><xsl:value-of select="description"/></para></xsl:if>
      </fragment>
    </section>
    <section id="content">
      <fragment id="2">
        <xsl:choose>
          <xsl:when test="message"><para><xsl:value-of select="message"/></para></xsl:when>
          <xsl:otherwise><para>Welcome to the group <xsl:value-of select="groupname"/>.</para></xsl:otherwise>
        </xsl:choose>
      </fragment>
    </section>
  </document>
</xsl:template>

</xsl:stylesheet>

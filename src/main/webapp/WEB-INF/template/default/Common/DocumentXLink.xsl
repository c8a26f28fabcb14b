<?xml version="1.0" encoding="UTF-8"?>
<!--
  Data view of an XML document with its XLinks (com.mirirel.document.XMLContentResolver,
  "Common/DocumentXLink.xsl").
  Input: the root of the template data, with "document" (the XML document) and "documentxlinks"
  (its URI, with the XLinks of each locator).
  Output: the XML document, each element whose id is a locator's fragment followed by a
  ps:versions element listing the edits of that locator (the "default" locator goes with the
  root element). With "compare-id", a ps:versions lists the edit current at the release
  ("release-id", or the latest) and the one current at the compared release, marked with the
  status "Compare". With "ps-documentinfo", the root element starts with a ps:documentinfo.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ps="http://www.obvavik.com/editing/2.0">
<xsl:output method="xml" encoding="UTF-8"/>

<xsl:param name="ps-documentinfo" select="'false'"/>
<xsl:param name="release-id"/>
<xsl:param name="compare-id"/>

<xsl:key name="locator" match="documentxlinks/locators/locator" use="fragment"/>

<xsl:template match="/root">
  <xsl:apply-templates select="document/*" mode="root"/>
</xsl:template>

<xsl:template match="*" mode="root">
  <xsl:copy>
    <xsl:copy-of select="@*"/>
    <xsl:if test="$ps-documentinfo = 'true'">
      <xsl:for-each select="/root/documentxlinks">
        <ps:documentinfo uriid="{id}" path="{path}" title="{displaytitle}">
          <xsl:if test="labels"><xsl:attribute name="labels"><xsl:value-of select="labels"/></xsl:attribute></xsl:if>
        </ps:documentinfo>
      </xsl:for-each>
    </xsl:if>
    <xsl:apply-templates select="node()"/>
    <xsl:call-template name="versions"><xsl:with-param name="fragment" select="'default'"/></xsl:call-template>
  </xsl:copy>
</xsl:template>

<xsl:template match="*">
  <xsl:copy>
    <xsl:copy-of select="@*"/>
    <xsl:apply-templates select="node()"/>
    <xsl:if test="@id">
      <xsl:call-template name="versions"><xsl:with-param name="fragment" select="@id"/></xsl:call-template>
    </xsl:if>
  </xsl:copy>
</xsl:template>

<xsl:template match="comment() | processing-instruction()">
  <xsl:copy/>
</xsl:template>

<xsl:template name="versions">
  <xsl:param name="fragment"/>
  <xsl:variable name="xlinks" select="key('locator', $fragment)/xlinksforlocator/locatorforxlink/xlink[contentrole = 'Documentation'
      or contentrole = 'Documentation-Original' or contentrole = 'Documentation-Hidden' or contentrole = 'Documentation-Deleted']"/>
  <xsl:variable name="visible" select="$xlinks[not($release-id) or number(id) &lt; number($release-id)]"/>
  <xsl:if test="$visible or ($compare-id and $xlinks)">
    <ps:versions fragment="{$fragment}">
      <xsl:choose>
        <xsl:when test="$compare-id">
          <xsl:apply-templates select="$visible[not($visible/id &gt; id)]" mode="documentation"/>
          <xsl:variable name="before" select="$xlinks[number(id) &lt; number($compare-id)]"/>
          <xsl:apply-templates select="$before[not($before/id &gt; id)]" mode="documentation">
            <xsl:with-param name="status" select="'Compare'"/>
          </xsl:apply-templates>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="$visible" mode="documentation"/>
        </xsl:otherwise>
      </xsl:choose>
    </ps:versions>
  </xsl:if>
</xsl:template>

<xsl:template match="xlink" mode="documentation">
  <xsl:param name="status" select="status"/>
  <ps:documentation role="{contentrole}">
    <ps:xlinkid><xsl:value-of select="id"/></ps:xlinkid>
    <ps:title><xsl:value-of select="contenttitle"/></ps:title>
    <ps:content><xsl:copy-of select="contents/content/data/node()"/></ps:content>
    <ps:status><xsl:value-of select="$status"/></ps:status>
  </ps:documentation>
</xsl:template>

</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!--
  The style sheet of the XML pages of html-all, html-unit, html-proof, html-statistics and
  html-symbols (Html.copy_xsl_files copies it into the folder xsl of the project): each element
  becomes a heading with its fields as a list, a list of equal records a table, an LE entry an item
  of a list; links (USEDSPEC, HTMLLINK, the units of the index, the lemmas of a summary, the goals
  of a proof and its page) become links.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <!-- the page, headed by its root element -->
  <xsl:template match="/*">
    <html>
      <head><title><xsl:value-of select="concat(name(), ' ', @name)"/></title></head>
      <body>
        <h1><xsl:value-of select="name()"/><xsl:apply-templates select="@*"/></h1>
        <xsl:apply-templates select="." mode="body"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="@*"><xsl:value-of select="concat(' ', name(), '=', .)"/></xsl:template>

  <xsl:template match="*">
    <xsl:choose>
      <xsl:when test="*">
        <h2><xsl:value-of select="name()"/><xsl:apply-templates select="@*"/></h2>
        <xsl:apply-templates select="." mode="body"/>
      </xsl:when>
      <xsl:otherwise>
        <div><b><xsl:value-of select="name()"/></b><xsl:apply-templates select="@*"/>: <xsl:value-of select="."/></div>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the contents of an element: the entries of a list, the rows of a table or the fields -->
  <xsl:template match="*" mode="body">
    <xsl:choose>
      <xsl:when test="* and not(*[name() != 'LE'])">
        <ul><xsl:for-each select="LE"><li><xsl:apply-templates/></li></xsl:for-each></ul>
      </xsl:when>
      <xsl:when test="count(*) &gt; 1 and not(*[name() != name(../*[1])]) and *[1]/* and not(*/text()[normalize-space()])">
        <table border="1">
          <tr><xsl:for-each select="*[1]/*"><th><xsl:value-of select="name()"/></th></xsl:for-each></tr>
          <xsl:for-each select="*">
            <tr><xsl:for-each select="*"><td><xsl:apply-templates select="." mode="cell"/></td></xsl:for-each></tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><xsl:apply-templates/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*" mode="cell">
    <xsl:choose>
      <xsl:when test="*"><xsl:apply-templates select="." mode="body"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- links -->
  <xsl:template match="USEDSPEC">
    <div><b>USEDSPEC</b>: <a href="{@href}"><xsl:value-of select="."/></a></div>
  </xsl:template>

  <xsl:template match="HTMLLINK">
    <a href="{HTMLLINKTARGET}"><xsl:value-of select="HTMLLINKNAME"/></a>
  </xsl:template>
  <xsl:template match="HTMLLINK" mode="cell"><xsl:apply-templates select="."/></xsl:template>

  <xsl:template match="EXTUNITNAME[EXTUNITPATH]">
    <div><a href="{EXTUNITPATH}unit.xml"><xsl:value-of select="EXTUNITNAME"/></a>
      (<xsl:value-of select="concat(EXTUNITTYPE, ', ', EXTUNITSTATUS)"/>):
      <a href="{EXTUNITPATH}lemmasummary.xml">theorems</a></div>
  </xsl:template>

  <xsl:template match="LEMMATABLE/ROW/LEMMA" mode="cell">
    <a href="{@name}/longlemmainfo.xml"><xsl:value-of select="@name"/></a>
    <xsl:value-of select="concat(' (', @type, ', ', @state, '): ', GOAL)"/>
  </xsl:template>

  <xsl:template match="LONGLEMMAINFO/LEMMA[@state = 'proved' or @state = 'partial']">
    <h2><xsl:value-of select="name()"/><xsl:apply-templates select="@*"/> (<a href="proof.xml">proof</a>)</h2>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="PROOFNODE">
    <h2><a name="{NUM}"><xsl:value-of select="concat('Node ', NUM, ': ', INFO)"/></a></h2>
    <pre><xsl:value-of select="text()"/></pre>
    <xsl:apply-templates select="RULEARGS | EXTRAS"/>
    <ul><xsl:for-each select="NEWGOALS/LIST/LE/PAIR">
      <li><a href="#{FST}"><xsl:value-of select="FST"/></a>: <xsl:value-of select="SND"/></li>
    </xsl:for-each></ul>
  </xsl:template>

  <xsl:template match="IMAGE"><div><img src="{.}"/></div></xsl:template>
</xsl:stylesheet>

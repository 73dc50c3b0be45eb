package com.norsavia.web.dashboard.datalinks.payloads;

/**
 * One tag of a link: the tag name in the link and the variable it maps to.
 */
public class TagInfo {
    private String linkTagName;
    private String variableName;

    public TagInfo(String linkTagName, String variableName) {
        this.linkTagName = linkTagName;
        this.variableName = variableName;
    }

    public String getLinkTagName() {return linkTagName;}
    public void setLinkTagName(String linkTagName) {this.linkTagName = linkTagName;}

    public String getVariableName() {return variableName;}
    public void setVariableName(String variableName) {this.variableName = variableName;}
}

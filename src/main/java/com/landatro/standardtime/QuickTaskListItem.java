/*
 * Holds one row of the quick-task list. The adapter treats items without a category id or project
 * task id as headers, and shows sIndent before the row text.
 */
package com.landatro.standardtime;

public class QuickTaskListItem {
    public String sProjectId;
    public String sSubProjectId;
    public String sClientId;
    public String sCategoryId;
    public String sName;
    public String sIndent;
    public String sQuickTaskId;
	public RebuildListCallback RebuildCallBack = null;
    public long lBackgroundColor;
    public boolean bBillable = false;
    public boolean bParent = false;
    public String sProjectTaskId;
}

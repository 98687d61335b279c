/*
 * Plain public holder for one attachment list entry. Its fields are set and read directly, with no
 * accessors.
 */
package com.solvatro.iznote.entity;

/**
 * 附件列表（AttachmentsAdapter）的一项：显示名、路径与类型（"0"..."3"，见 AttachmentsAdapter）。
 */
public class AttachmentModel {
	public String attachmentName;
	public String attachmentPath;
	public String truePath;
	public String type;
}

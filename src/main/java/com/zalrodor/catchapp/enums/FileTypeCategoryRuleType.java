/*
 * Two rule kinds, by extension or by MIME type, with no numeric id.
 */
package com.zalrodor.catchapp.enums;

public enum FileTypeCategoryRuleType {
    EXTENSION,
    MIME_TYPE
}

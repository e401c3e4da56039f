/*
 * Case conversion applied to Param and ServiceBinding values; DEFAULT leaves them unchanged.
 */
package ru.raltenor.base.services.request;

/**
 * Стили Кэйс
 */
public enum CaseStyle {
    DEFAULT,
    UPPER_CASE,
    LOWER_CASE
}

/*
 * Selects whether renderPref draws a preference as a text box or radio buttons.
 */
package com.caldavel.boards;

public enum PrefType
{
	Text,
	Radio
};

/*
 * A second Rounding enum with the same three modes as Helper.Rounding.
 */
package me.melvimex.xptax;

public enum Rounding {
	LOWER,
	NORMAL,
	HIGHER;
}

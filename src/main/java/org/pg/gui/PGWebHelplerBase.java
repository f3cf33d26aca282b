/*
 * Abstract base for web view helpers; each subclass supplies check().
 */
package org.pg.gui;

/**
 * 网页管理基类
 */
public abstract class PGWebHelplerBase
{
	public abstract void check();
}

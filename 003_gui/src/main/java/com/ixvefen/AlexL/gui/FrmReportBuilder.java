package com.ixvefen.AlexL.gui;

import java.io.File;

/**
 * Построитель описаний форм отчетности: хранит файл шаблона выражений
 * (rpt/template.xml рабочей папки: функции и константы для ExpressionBuilder).
 */
public class FrmReportBuilder {

	private static String templateFile = null;

	public static void setTemplateFile(String sFile) {
		templateFile = sFile;
	}

	/**
	 * Файл шаблона выражений (null, если не задан).
	 */
	public static File getTemplateFile() {
		return templateFile == null ? null : new File(templateFile);
	}
}

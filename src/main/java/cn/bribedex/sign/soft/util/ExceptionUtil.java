/*
 * Turns a throwable's printed stack trace, including its chain of causes, into one string.
 */
package cn.bribedex.sign.soft.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
	
	/**
	 * 完整的异常堆栈文本
	 */
	public static String getStackTraceDetail(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}

/*
 * Writes the indent after each println rather than before each line, so the first line written is
 * never indented, and text containing its own line breaks passed to print is not indented either.
 * Callers push levels with incrIndent and pop them with decrIndent, and a newline is followed by
 * every pushed string in push order. Changes to the stack affect only the line after the next
 * println, since the indent for the current line has already been written.
 */
package net.solridor.print;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class IndentedPrintStream extends PrintStream {
	/**
	 * Each entry is one indent level, and entries may differ; for example, incrIndent("  ")
	 * followed by incrIndent() with the default unit makes getIndent return "  \t".
	 */
	private final ArrayList<String> indentStack = new ArrayList<>();
	private String defIndentStr = "\t";

	public IndentedPrintStream(OutputStream out) {
		super(out);
	}

	public IndentedPrintStream(String fileName) throws FileNotFoundException {
		super(fileName);
	}

	public IndentedPrintStream(File file) throws FileNotFoundException {
		super(file);
	}

	public IndentedPrintStream(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}

	public IndentedPrintStream(String fileName, String csn) throws FileNotFoundException, UnsupportedEncodingException {
		super(fileName, csn);
	}

	public IndentedPrintStream(File file, String csn) throws FileNotFoundException, UnsupportedEncodingException {
		super(file, csn);
	}

	public IndentedPrintStream(OutputStream out, boolean autoFlush, String encoding) throws UnsupportedEncodingException {
		super(out, autoFlush, encoding);
	}

	@Override
	public void println() {
		super.println();
		printIndent();
	}

	@Override
	public void println(boolean x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(char x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(int x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(long x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(float x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(double x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(char[] x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(String x) {
		super.println(x);
		printIndent();
	}

	@Override
	public void println(Object x) {
		super.println(x);
		printIndent();
	}

	/**
	 * This calls the plain print method, which is not overridden, so writing the indent never
	 * triggers another indent.
	 */
	private void printIndent() {
		for (String s : indentStack) {
			print(s);
		}
	}

	public String getIndent() {
		if (indentStack.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : indentStack) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Only later calls to the no-argument incrIndent use the new unit; levels already pushed keep
	 * their own strings.
	 */
	public void setDefaultIndentUnit(String s) {
		defIndentStr = s;
	}

	public String getDefaultIndentUnit() {
		return defIndentStr;
	}

	/**
	 * Increases indentation level by one using the default indent unit
	 */
	public void incrIndent() {
		indentStack.add(defIndentStr);
	}

	/**
	 * Increases indentation level by one using the provided indent unit
	 */
	public void incrIndent(String s) {
		indentStack.add(s);
	}

	/**
	 * Decreases indentation level by one.
	 *
	 * @return The most recently used indent unit.
	 */
	public String decrIndent() {
		// Popping with no levels left throws an exception instead of returning null.
		if (indentStack.isEmpty()) {
			throw new IllegalStateException();
		}
		return indentStack.remove(indentStack.size() - 1);
	}

	public int getIndentLevel() {
		return indentStack.size();
	}
}

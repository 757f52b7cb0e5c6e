package com.zalratec.core.layout;

import java.io.IOException;

/**
 * Visitor producing the internal representation of the document
 * 
 */
public interface ElementVisitor {

	/**
	 * Read the next element
	 * @return The next element
	 */
	public Node readNext() throws IOException;

	/**
	 * Each visit method receives a node and returns the node produced for it. All of them may
	 * throw IOException.
	 */
	public Node visitNode(Node e) throws IOException;

	public Node visitImage(Node e) throws IOException;

	public Node visitLink(Node e) throws IOException;

	public Node visitBreak(Node e) throws IOException;

	public Node visitList(Node e) throws IOException;

	public Node visitStyle(Node e) throws IOException;
}

package com.zalratec.core.layout;

import com.dalvilix.layout.Indexer;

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
	public Indexer readNext() throws IOException;

	/**
	 * Each visit method receives a node and returns the node produced for it. All of them may
	 * throw IOException.
	 */
	public Indexer visitNode(Indexer e) throws IOException;

	public Indexer visitImage(Indexer e) throws IOException;

	public Indexer visitLink(Indexer e) throws IOException;

	public Indexer visitBreak(Indexer e) throws IOException;

	public Indexer visitList(Indexer e) throws IOException;

	public Indexer visitStyle(Indexer e) throws IOException;
}

/*
 * Declares a source that hands out Indexer values through readNext, plus steps that each take an
 * Indexer and return one, any of which may throw IOException.
 */
package com.dalvilix.layout;

import java.io.IOException;

public interface ContentSource {

    Indexer readNext() throws IOException;

    Indexer decorate(Indexer index) throws IOException;

    Indexer transform(Indexer index) throws IOException;

    Indexer normalize(Indexer index) throws IOException;

    Indexer filter(Indexer index) throws IOException;

    Indexer resolve(Indexer index) throws IOException;

    Indexer convert(Indexer index) throws IOException;

}

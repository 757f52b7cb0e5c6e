/*
 * Declares an empty subclass of ApplicationBase with no members of its own.
 */
package com.amazon.epub.reader.view;

import com.amazon.common.app.ApplicationBase;

public class ReaderBase extends ApplicationBase {


}

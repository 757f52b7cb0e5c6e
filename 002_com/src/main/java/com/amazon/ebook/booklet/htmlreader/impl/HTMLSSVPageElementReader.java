/*
 * Turns a line-based page-element file, read as UTF-8 from a file or from a byte array, into
 * HTMLElement objects one line at a time. A caller calls gotoNextLine, which sorts the line by its
 * prefix and, for an element line, parses every record on it into a list that readNextElement then
 * walks. The inner ElementDataStream splits each record into fields separated by spaces or pipes
 * and decodes the escapes &s, &p and &a. A "PrePage" line sets the previous and next page flags
 * that checkPageAvail reports. Every link built from a line carries the current line counter.
 */
package com.amazon.ebook.booklet.htmlreader.impl;

import com.amazon.dalvilix.common.touch.DisplayInfo;
import com.amazon.dalvilix.common.touch.html.HtmlBook;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * Reads in the HTML page Element File and stores the data as Page Elements
 */
public class HTMLSSVPageElementReader implements HTMLPageElementReader {
	private static final AbstractLogger LOG = AbstractLogger.getLogger("HTMLSSVPageElementReader");

	private static final char SPACE = ' ';
	private static final char PIPE = '|';
	private static final char AMPERSAND = '&';
	private static final char NEGATIVE = '-';

	private static final int TEXT = 0;
	private static final int IMAGE = 1;
	private static final int TABLE = 2;
	private static final int AUDIO = 3;
	private static final int VIDEO = 4;

	private BufferedReader m_PEBufferedReader 	= null;
	private List<HTMLElement> m_currentLineElements				= null;		//All elements on current HTML Page
	private ListIterator<HTMLElement> m_elementIterator			= null;		//Iterator for elements to add
	private int m_curPageLineCount				= -1;					//Used to track current line number
	/**
	 * Shared by all instances and loaded from the resource bundle by the first constructor. It is
	 * the minimum image area (width*height) at which an image gets an extra link to its original.
	 */
	private static int selectableLimit					= -1;

	private boolean m_nextAvail		= true;		// Is next page available
	private boolean m_preAvail 		= true;		// Is pre Page available
	private HtmlBook m_book 		= null;

	private ElementDataStream pageElemementDataStream = null;

	/**
	 * Create the Page Element Reader
	 * @param fileName
	 **/
	public HTMLSSVPageElementReader(HtmlBook currentBook, String fileName)
	throws UnsupportedEncodingException, FileNotFoundException{
		m_PEBufferedReader = new BufferedReader( new InputStreamReader( new FileInputStream( fileName ), "UTF-8" ) );
		this.m_book = currentBook;
		m_currentLineElements 	= new LinkedList<HTMLElement>();
		
		if(selectableLimit == -1)
		{
			// The bundle entry must be an Integer, or this cast throws ClassCastException.
			selectableLimit = (Integer)ResourceBundle.getBundle("com.amazon.ebook.booklet.reader.resources.ReaderResources").getObject(
		"gui.icon.zoom.limit");
		}
	}

	/**
	 * Create Page Element Reader
	 * @param allPageElementBytes Data
	 */
	public HTMLSSVPageElementReader(HtmlBook currentBook, byte[] allPageElementBytes)
	throws UnsupportedEncodingException{
		m_PEBufferedReader = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( allPageElementBytes ), "UTF-8" ) );
		this.m_book = currentBook;
		m_currentLineElements 	= new LinkedList<HTMLElement>();
		
		if(selectableLimit == -1)
		{
			selectableLimit = (Integer)ResourceBundle.getBundle("com.amazon.ebook.booklet.reader.resources.ReaderResources").getObject(
					"gui.icon.zoom.limit");
		}
	}

	/**
	 * Return codes are 2 for a Version line, 3 for a Table line, 1 for a PrePage line, 0 for an
	 * element line and -1 at end of data. Only code 0 sets the iterator that readNextElement
	 * needs, because the reset leaves it null.
	 */
	public int gotoNextLine()
	throws IOException {
		//First clear out and reset the line data structures
		resetCurrentLineData();

		//Advance to the new line
		String line;
		if( ( line = m_PEBufferedReader.readLine() ) != null ) {
			pageElemementDataStream = new ElementDataStream(line);

			//Ignore Version #
			if( line.startsWith("Version") ){
				return 2;
			}
			//If we see a table, then return
			else if( line.startsWith("Table") ){
				return 3;
			}
			else if( line.startsWith("PrePage") ){
				parsePageAvail();
				return 1;
			}
			//Otherwise increase line count and get elements for the line
			else{
				// The counter starts at -1, so the first element line is number 0. Version, Table
				// and PrePage lines are not counted.
				m_curPageLineCount++;

				HTMLElement nextElement;
				// parsePageElement returns null once the line has no characters left, so every
				// record on the line is read.
				while((nextElement = parsePageElement()) != null){
					if(nextElement != null){
						m_currentLineElements.add(nextElement);
					}
					else{
						LOG.error("Parsing Page Element returned null");
					}
				}
				//Set the iterator for the list of module elements
				m_elementIterator = m_currentLineElements.listIterator();
				return 0;
			}
		}
		else{
			LOG.debug("No more data in Page element file.");
			return -1;
		}

	}

	/**
	 * Must follow a gotoNextLine call that returned 0. Otherwise the iterator is null.
	 */
	public HTMLElement readNextElement(){
		if(!m_elementIterator.hasNext()){
			return null;
		}

		return m_elementIterator.next();
	}

	public void close()
	throws IOException {
		m_PEBufferedReader.close();
		m_elementIterator 	= null;
		m_curPageLineCount 	= -1;
		pageElemementDataStream = null;
		m_currentLineElements 	= null;
	}

	private void resetCurrentLineData(){
		//Clear out the list of line elements and reset the iterator
		m_currentLineElements.clear();
		m_elementIterator 	= null;
		pageElemementDataStream = null;
	}

	/**
	 * Each record holds, in order: type, id, x, y, width, height, modType, word, linkAddress,
	 * linkSize and a cut-off flag, where only 1 means true. Each read consumes the delimiter after
	 * its field, so an empty string field is just one extra space.
	 */
	private HTMLElement parsePageElement( ) {
		HTMLElement pageElement 	= null;

		if(pageElemementDataStream.hasRemaining()) {
			int type			= pageElemementDataStream.readInt();
			int id				= pageElemementDataStream.readInt();
			int xloc			= pageElemementDataStream.readInt();
			int yloc			= pageElemementDataStream.readInt();
			int width			= pageElemementDataStream.readInt();
			int height			= pageElemementDataStream.readInt();
			int modType			= pageElemementDataStream.readInt();
			String word			= pageElemementDataStream.readString();
			String linkAddress	= pageElemementDataStream.readString();
			String linkSize		= pageElemementDataStream.readString();
			boolean isCuttedOff	= pageElemementDataStream.readInt() == 1;

			DisplayInfo curInfo = DisplayInfo.newInstance();
			curInfo.bounds.x = xloc;
			curInfo.bounds.y = yloc;
			curInfo.bounds.width = width;
			curInfo.bounds.height = height;
			curInfo.setPageNumber(0);
			
			List links = getLinks(linkAddress,linkSize,modType, width, height);

			pageElement = HTMLElement.getInstance( type, id, m_book, curInfo, links, isCuttedOff );

			// An unknown modType falls into default along with image, audio and video: not text
			// and not a table. Only text elements get their word set.
			switch( modType ){
			case HTMLSSVPageElementReader.TEXT:
				pageElement.setTextType( true );
				pageElement.setWord( word );
				pageElement.setTable( false );
				break;
			case HTMLSSVPageElementReader.IMAGE:
			case HTMLSSVPageElementReader.AUDIO:
			case HTMLSSVPageElementReader.VIDEO:
			default:
				pageElement.setTextType( false );
				pageElement.setTable( false );
				break;
			case HTMLSSVPageElementReader.TABLE:
				pageElement.setTextType( false );
				pageElement.setTable( true );
				break;
			}
		}
		return pageElement;
	}

	/**
	 * The stream starts at position 0, so the first readString returns the "PrePage" label itself.
	 * Then come the previous flag, another label and the next flag. Only the exact string "False"
	 * clears a flag, and nothing sets it back to true.
	 */
	private void parsePageAvail(){
		if( pageElemementDataStream.hasRemaining() ){
			String dummyWord=pageElemementDataStream.readString();
			String preFlag=pageElemementDataStream.readString();
			dummyWord=pageElemementDataStream.readString();
			String nextFlag=pageElemementDataStream.readString();

			if( preFlag.equals("False") )
				m_preAvail=false;
			if( nextFlag.equals("False") )
				m_nextAvail=false;

		}
	}

	/**
	 * The first character of link must be a one-digit sequence number, and the rest is the target.
	 * For example "3chapter2" gives seqNo 3 and target "chapter2". A non-digit first character
	 * prints the link and rethrows NumberFormatException, which leaves gotoNextLine.
	 */
	private List getLinks(String link, String originImage, int type, int width, int height) {
		List links = new ArrayList();
		if(link!=null && !link.equals("")){
			int seqNo;
			boolean targetImage=false;

			try{
				seqNo=Integer.parseInt(link.substring(0,1));
			}catch(NumberFormatException e){
				System.out.print("linkAddress is "+ link);
				throw e;
			}
			// The main link is marked as an image target only for an IMAGE element that has no
			// original-image reference.
			if( originImage == null || originImage.equals("") )
            {
				if (type == IMAGE)
	                targetImage=true;
            }

			HTMLLinkObject linkObject;
			linkObject = new HTMLLinkObject(link.substring(1),	//Link Target
					m_curPageLineCount,	//Current Line Count
					false,				//Is Footnote Link
					targetImage, seqNo );

			links.add( linkObject );
		}
		if(originImage!=null && !originImage.equals(""))
		{
			// For example, with a limit of 10000, a 120x90 image (area 10800) gets a second link
			// to originImage, marked as an image with sequence number 2. A 90x90 image (area 8100)
			// does not.
			if( (type==IMAGE) && ( width*height ) >= selectableLimit )
			{
				HTMLLinkObject linkObject2=new HTMLLinkObject(originImage,m_curPageLineCount,false,true, 2);
				links.add( linkObject2 );
			}
		}

		return links;
	}

	public boolean checkPageAvail( boolean isNextPage ) throws IOException{
		boolean isAvail;
		if( isNextPage ){
			isAvail=m_nextAvail;
		}
		else{
			isAvail=m_preAvail;
		}
		return isAvail;
	}
	
	/**
	 * A cursor over one line. position only moves forward as fields are read.
	 */
	class ElementDataStream{
		private String text;
		private int position;

		public ElementDataStream(String text) {
			this.text = text;
			this.position = 0;
		}

		public boolean hasRemaining() {
			return (position < text.length() );
		}

		/**
		 * Reads up to the next space or pipe and consumes that delimiter. For example "a&sb c"
		 * yields "a b" and leaves position at "c". An escape letter that is not s, p or a is
		 * logged and dropped. Because of the +1 check, an escape whose letter is the line's last
		 * character is logged as missing and ends the field.
		 */
		public String readString() {
			StringBuffer sb = new StringBuffer();
			char tmpC;

			while(position < text.length()) {
				tmpC = text.charAt(position++);
				switch(tmpC) {
				default:
					sb.append(tmpC);
					break;
				case SPACE:
				case PIPE:
					return sb.toString();
				case AMPERSAND:
					if((position+1) < text.length()) {
						tmpC = text.charAt(position++);
						switch(tmpC) {
						case 's':
							sb.append(SPACE);
							break;
						case 'p':
							sb.append(PIPE);
							break;
						case 'a':
							sb.append(AMPERSAND);
							break;
						default:
							LOG.error("Error while transcoding, invalid cahracter after & encountered " + sb.toString() + ":" + m_curPageLineCount + ":" + position);
						}
					}
					else{
						LOG.error("Error while decoding, no character after &");
						return sb.toString();
					}
				}
			}
			return sb.toString();
		}

		/**
		 * An optional leading '-' is followed by digits. The first non-digit, normally the
		 * delimiter, is consumed. For example "-42 7" returns -42 and leaves position at "7". An
		 * empty field returns 0.
		 */
		public int readInt() {
			boolean negative = false;
			int returnVal = 0;

			if(text.charAt(position) == NEGATIVE){
				negative = true;
				position++;
			}

			while(position < text.length()){
				char tmpChar = text.charAt(position++);
				if(!Character.isDigit(tmpChar)){
					break;
				}
				returnVal = returnVal * 10;
				returnVal = returnVal + Character.digit(tmpChar, 10);
			}
			if(negative) {
				returnVal = returnVal * (-1);
			}

			return returnVal;
		}
	}
}

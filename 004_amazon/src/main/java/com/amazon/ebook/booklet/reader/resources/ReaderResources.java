/*
 * Holds the reader's default settings and user-facing text as a Java resource bundle: screen
 * geometry, font sizes, menu labels, alert messages, message patterns and prebuilt formatters, all
 * in one static key/value table. The standard ResourceBundle machinery gets the table through
 * getContents and then serves values by key. Callers cast each value to its stored type, and
 * format pattern strings themselves. Every caller shares the same table and the same formatter
 * objects, which the static initializer creates once.
 */
package com.amazon.ebook.booklet.reader.resources;

import java.text.ChoiceFormat;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ListResourceBundle;

/**
 * Being a ListResourceBundle subclass, it needs no lookup code of its own, and
 * ResourceBundle.getBundle can load it by its fully qualified name. That loading relies on a
 * public no-argument constructor, which the implicit default constructor provides, so adding a
 * constructor that takes arguments would break bundle loading. A key missing from the table makes
 * getObject throw MissingResourceException unless a parent bundle has it. getString on a value
 * that is not a String, such as the int[] or Integer entries, throws ClassCastException, so each
 * key must be read with the accessor that matches its type.
 */
public class ReaderResources extends ListResourceBundle{
    
    /**
     * Each row is a two-element {key, value} pair, and its key must be a String. Values are
     * Strings, String[], int[], double[], Integer, Long, Boolean, MessageFormat, ChoiceFormat or
     * DateFormat, and callers must cast to the type stored for that key. Plain strings containing
     * {n} are patterns that the caller fills in. The ".spoken" keys mirror the key without that
     * suffix and differ in a few words. In percent patterns the written form uses
     * {n,number,percent}, so 0.25 prints as 25%, while the spoken form uses {n,number,integer}
     * percent, so 25 prints as "25 percent".
     */
    static final Object[][] resourceEntries = { 
                                                {"reader.default.alert",
                                      "The selected item could not be opened. " +
                                      "If you purchased this item from Amazon, " +
                                      "delete the item and download it from " +
                                      "Archived Items."},

                                              {"font.families", new String[]{"serif", "condensed", "sansserif"}},

                                              {"mobireader.default.font.size.list", new int[] {17,19,21,25,31,33,36,41,45,48,60,63,66,70,86,88,90,92,100}},
                                              {"topazreader.default.font.zoom.factors", new int[] {75,90,100,120,140,160,190,220}},
                                              {"annotation.disk.space.low.limit", new Integer(500)},



                                              {"gui.header.title.show", Boolean.TRUE},
                                              {"gui.header.title.x", new Integer(17)},
                                              {"gui.header.title.maxWidth", new Integer(300)},

                                              {"gui.header.authors.show", Boolean.TRUE},
                                              {"gui.header.authors.maxWidth", new Integer(200)},

                                              {"gui.header.x", new Integer(0)},
                                              {"gui.header.height", new Integer(40)},
                                              {"gui.header.baseline", new Integer(28)},

                                              {"gui.header.selection.label", "Select range of text to highlight. Press select wheel when done."},
                                              {"gui.header.table_scrolling_label", "Use Next Page and Prev Page to pan table"},

                                              {"gui.gutter.width", new Integer(25) },
                                              {"gui.gutter.gap", new Integer(2) },

                                              {"gui.prompt.height", new Integer(12) },

                                              {"gui.footer.x", new Integer(0)},
                                              {"gui.footer.y", new Integer(756)},
                                              {"gui.footer.height", new Integer(44)},

                                              {"gui.footer.page_number.show", Boolean.TRUE},
                                              {"gui.footer.relative_position.show", Boolean.TRUE},

                                              {"gui.footer.rightMargin", new Integer(5)},

                                              {"gui.lookup.x", new Integer(0)},
                                              {"gui.lookup.height", new Integer(135)},

                                              {"gui.lookup.tabular.view.height", new Integer(105)},

                                              {"gui.icon.bookmark.x", new Integer(576)},
                                              {"gui.icon.bookmark.y", new Integer(0)},
                                              {"gui.icon.bookmark.width", new Integer(24)},
                                              {"gui.icon.bookmark.height", new Integer(24)},

                                              {"gui.icon.zoom.limit", new Integer(10000)},

                                              {"gui.menu.context.toc", "Table of Contents"},
                                              {"gui.menu.context.first_page", "Go to First Page"},
                                              {"gui.menu.context.go_to_user_location", "Go to Location..."},
                                              {"gui.menu.context.go_to_page", "Go to Page..."},
                                              {"gui.menu.context.product_details_page", "Book Description"},
                                              {"gui.menu.context.search_this", "Search This Book"},
                                              {"gui.menu.context.search_this_document", "Search This Document"},
                                              {"gui.menu.context.search_this_issue", "Search This Issue"},
                                              {"gui.menu.context.search_this_blog", "Search This Blog"},
                                              {"gui.menu.context.search_this_sample", "Search This Sample"},
                                              {"gui.menu.context.clip_this_article", "Clip This Article"},
                                              {"gui.menu.context.keep_this_issue", "Keep This Issue"},
                                              {"gui.menu.context.go_to_my_annotations", "My Notes & Marks"},
                                              {"gui.menu.context.go_to_my_bookmarks", "My Bookmarks"},
                                              {"gui.menu.context.place_cursor", "Add a Note or Highlight"},
                                              {"gui.menu.context.place_cursor_in_page", "Place Cursor in Page"},
                                              {"gui.menu.context.add_bookmark", "Add a Bookmark"},
                                              {"gui.menu.context.remove_bookmark", "Delete Bookmark"},
                                              {"gui.menu.context.my_annotations", "My Notes & Marks"},
                                              {"gui.menu.context.show_annotations", "Show Annotations"},
                                              {"gui.menu.context.hide_annotations", "Hide Annotations"},
                                              {"gui.menu.context.save_page_as_clipping", "Save Page as Clipping"},
                                              {"gui.menu.context.go_home", "Home"},
                                              {"gui.menu.context.go_to_section", "Go to Sections List"},
                                              {"gui.menu.context.go_to_cover", "Cover"},
                                              {"gui.menu.context.go_to_start", "Go to Beginning"},
                                              {"gui.menu.context.go_to_front_page", "Go to Front Page"},
                                              {"gui.menu.context.go_to_articles_list", "Go to Articles List"},
                                              {"gui.menu.context.go_to_first_article", "Go to First Article"},
                                              {"gui.menu.context.go_to_bookmark", "Go to Bookmark..."},
                                              {"gui.menu.context.buy_now", "Buy This Book Now"},
                                              {"gui.menu.context.see_details", "See Details"},
                                              {"gui.menu.context.search_index_view", "Index"},
                                              {"gui.menu.context.close_index_view", "Close Index"},
                                              {"gui.menu.context.mark_as_favorite", "Keep This Item"},
                                              {"gui.menu.context.unmark_as_favorite", "Do Not Keep This Issue"},
                                              {"gui.menu.context.show_info", "Show Info"},
                                              {"gui.menu.context.delete_book", "Delete This Item"},
                                              {"gui.menu.context.clip_article", "Clip Article"},
                                              {"gui.menu.context.document_orientation", "Portrait/Landscape"},
                                              {"gui.menu.context.document_reflow", "Reflow Text/No Reflow"},
                                              
                                              {"gui.menu.bookmark.delete_bookmark", "Delete Bookmark"},

                                              {"gui.menu.bookmark.delete_note", "Delete Note"},
                                              {"gui.menu.bookmark.add_description", "Add Note"},
                                              {"gui.menu.bookmark.edit_description", "Edit Note"},

                                              {"gui.menu.selection.lookup", "Lookup"},
                                              {"gui.menu.selection.add_highlight", "Add Highlight..."},
                                              {"gui.menu.selection.add_note", "Add Note"},
                                              {"gui.menu.selection.edit_note", "Edit Note"},
                                              {"gui.menu.selection.delete_highlight", "Delete Highlight"},
                                              {"gui.menu.selection.delete_note", "Delete Note"},
                                              {"gui.menu.selection.save_clipping", "Save Clipping"},

                                              {"gui.overlay.my_bookmarks.title", "Go to Bookmark"},
                                              {"gui.overlay.my_bookmarks.font.family", "SansSerif"},
                                              {"gui.overlay.my_bookmarks.font.size", new Integer(18)},

                                              {"gui.overlay.my_bookmarks.x", new Integer(42)},
                                              {"gui.overlay.my_bookmarks.y", new Integer(0)},
                                              {"gui.overlay.my_bookmarks.width", new Integer(551)},
                                              {"gui.overlay.my_bookmarks.height", new Integer(642)},

                                              {"gui.overlay.lookup.x", new Integer(42)},
                                              {"gui.overlay.lookup.y", new Integer(0)},
                                              {"gui.overlay.lookup.width", new Integer(551)},
                                              {"gui.overlay.lookup.height", new Integer(643)},
                                              {"gui.overlay.lookup.defintion.height", new Integer(136)},
                                              {"gui.overlay.lookup.scroll.x", new Integer(30)},
                                              {"gui.overlay.lookup.scroll.width", new Integer(526)},

                                              {"gui.overlay.my_bookmarks.table.x", new Integer(0)},
                                              {"gui.overlay.my_bookmarks.table.y", new Integer(0)},
                                              {"gui.overlay.my_bookmarks.table.width", new Integer(548)},
                                              {"gui.overlay.my_bookmarks.table.height", new Integer(590)},

                                              {"gui.overlay.my_bookmarks.col.0.width", new Integer(75)},
                                              {"gui.overlay.my_bookmarks.col.0.rightMargin", new Integer(11)},
                                              {"gui.overlay.my_bookmarks.col.1.width", new Integer(463)},
                                              {"gui.overlay.my_bookmarks.col.2.width", new Integer(13)},
                                              {"gui.overlay.my_bookmarks.page_number.font.size", new Integer(14)},

                                              {"gui.overlay.my_annotations.title", "My Notes & Marks"},
                                              {"gui.overlay.my_annotations.vertical_gap", new Integer(0)},
                                              {"gui.overlay.my_annotations.horizontal_gap", new Integer(3)},

                                              {"gui.overlay.edit_description.x", new Integer(43)},
                                              {"gui.overlay.edit_description.y", new Integer(344)},
                                              {"gui.overlay.edit_description.width", new Integer(550)},
                                              {"gui.overlay.edit_description.height", new Integer(300)},
                                              {"gui.overlay.edit_description.entry.height", new Integer(250)},
                                              {"gui.overlay.edit_description.done.label", "Done"},


                                              {"gui.overlay.sections.title", "Section List"},

                                              {"gui.overlay.sections.table.x", new Integer(65)},
                                              {"gui.overlay.sections.table.y", new Integer(0)},
                                              {"gui.overlay.sections.table.width", new Integer(486)},
                                              {"gui.overlay.sections.table.height", new Integer(642)},

                                              {"gui.overlay.sections.x", new Integer(42)},
                                              {"gui.overlay.sections.y", new Integer(0)},
                                              {"gui.overlay.sections.width", new Integer(551)},
                                              {"gui.overlay.sections.height", new Integer(642)},

                                              {"gui.overlay.book_info.x", new Integer(42)},
                                              {"gui.overlay.book_info.y", new Integer(0)},
                                              {"gui.overlay.book_info.width", new Integer(551)},
                                              {"gui.overlay.book_info.height", new Integer(642)},
                                              {"gui.overlay.book_info.title", "Book Info"},

                                              {"gui.overlay.book_info.table.x", new Integer(0)},
                                              {"gui.overlay.book_info.table.y", new Integer(0)},
                                              {"gui.overlay.book_info.table.width", new Integer(548)},
                                              {"gui.overlay.book_info.table.height", new Integer(590)},

                                              {"gui.overlay.book_info.col.0.width", new Integer(75)},
                                              {"gui.overlay.book_info.col.0.rightMargin", new Integer(11)},
                                              {"gui.overlay.book_info.col.1.width", new Integer(463)},

                                              {"gui.wrap.speed_bump", new Integer(500)},

                                              {"gui.overlay.password.title", "This item is password protected."},
                                              {"gui.overlay.password.example", "Please enter the password:"},

                                              {"gui.button.label.ok", "ok" },
                                              {"gui.button.label.go_home", "go home" },

                                              {"gui.alert.generic.title", ""},
                                              {"gui.alert.generic.x", new Integer(50)},
                                              {"gui.alert.generic.y", new Integer(0)},
                                              {"gui.alert.generic.width", new Integer(550)},
                                              {"gui.alert.generic.height", new Integer(100)},

                                              {"gui.alert.clipping.limit.warning",
                                               "Unable to save clipping. You have reached " +
                                               "the clipping limit for this item."},
                                              {"gui.alert.clipping.publisher_limit.warning",
                                                new MessageFormat( 
                                                        "Unable to save clipping. You have reached "+
                                                        "the clipping limit set by the publisher" +
                                                        "{0,choice,0#|1#, {1}}.")},
                                              {"gui.alert.invalid_pid",
                                               "This item cannot be opened because it is licensed to a " +
                                               "different user. Delete the item and download it from " +
                                               "your Archived Items or purchase a copy from the Kindle " +
                                               "Store."},
                                              {"gui.alert.invalid_password",
                                               "Password is invalid for this document."},
                                              {"gui.alert.annotation.out_of_space",
                                               "Your Kindle memory is full and the note or mark could not be saved. " +
                                               "Please make more Kindle memory available by removing content " +
                                               "from Home."},
                                              {"gui.alert.unexpected",
                                               "The selected item could not be opened. If you purchased " +
                                               "this item from Amazon, " +
                                               "delete the item and redownload it from Archived Items " +
                                               "available in Home."},

                                              {"gui.alert.unhandled_security",
                                               "The selected item could not be opened. If you purchased " +
                                               "this item from Amazon, " +
                                               "delete the item and redownload it from Archived Items " +
                                               "available in Home."},

                                              {"gui.alert.book_is_gone",
                                               "The item you were reading has been removed " +
                                               "and is no longer available on your Kindle."},
					      
											  {"gui.alert.font_size_change_unsupported_in_Section_List_View", 
											   "Sorry, you cannot change the size of text in the Section list."},
                                                {"gui.overlay.password_prompt.msg",
                                               "Enter the password for this document."},

                                                {"gui.alert.low_disk_space_for_annotation",
                                               "There is not enough Kindle memory to add/share notes or marks on this document. " +
                                               "Please make more Kindle memory available by removing content " +
                                               "from Home."
                                               },
                                                {"gui.alert.low_disk_space_for_annotation.sd",
                                               "You will not be able to add/share notes or marks to this item because you do not " +
                                               "have enough SD memory card space available. Please make more SD memory card " +
                                               "space available by removing items."
                                               },
                                               {"gui.alert.low_disk_space_for_annotation.internal",
                                               "There is not enough Kindle memory to add/share notes or marks on this document. " +
                                               "Please make more Kindle memory available by removing content " +
                                               "from Home."
                                               },
                                                 {"gui.alert.invalid_book",
                                               "The selected item could not be opened. If you purchased this " +
                                               "item from Amazon, " +
                                               "delete the item and redownload it from Archived Items available " +
                                               "in Home."
                                               },
                                                {"gui.alert.password_unsupported",
                                                       "The selected item could not be opened because it is " +
                                                       "password protected."},
                                                {"gui.alert.not_enough_memory",
                                               "The selected item could not be opened. The title is too large for " +
                                               "available memory. Please call Amazon Customer Service for help " +
                                               "in resolving this issue at {0}."},
                                                {"gui.alert.cannot_open_book",
                                               "The selected item could not be opened. If you purchased this " +
                                               "item from Amazon, you can try " +
                                               "redownloading the item from Archived Items in Home. For " +
                                               "additional help, please call Amazon Customer Service at " +
                                               "{0}."},
                                               {"gui.alert.book_not_indexed",
                                               "Your search cannot be completed as this item has not " +
                                               "yet been indexed. Please try again later."},
                                                {"gui.alert.not_enough_space_for_search",
                                               "There is not enough Kindle memory to complete the search. " +
                                               "Please make more Kindle memory available by removing content " +
                                               "from Home."},
                                                {"gui.alert.no_more_matches_found",
                                                "No more matches found for \"{0}\"."},

                                                {"gui.alert.no_match_found",
                                                "No match found for \"{0}\"."},
                                                {"gui.alert.enter_valid_search",
                                                "Please enter a search word."},

                                                {"gui.alert.enable_journaling",
                                                "To sync to furthest page read, Annotations Backup must be turned on. Go to Settings and turn on Annotations Backup, then try again."},
                                                {"gui.alert.enable_journaling.spoken",
                                                "To sync to furthest page red, Annotations Backup must be turned on. Go to Settings and turn on Annotations Backup, then try again."},
                                    
                                              {"gui.inst.progress_bar", "Press Prev/Next Page keys to navigate between bookmarks."},
                                              {"gui.shortcut.allow.jump_location", new Boolean(false)},

                                              {"gui.tocview.toc", "Table of Contents"},
                                              {"gui.tocview.sections", "Sections"},
                                              {"gui.tocview.articles", new ChoiceFormat("1#{0,number,integer} Article|2#{0,number,integer} Articles")},

                                              {"clipping.line_separtor", "----------------------------------------------------"},
                                              {"clipping.file", "My Clippings.txt"},
                                              {"clipping.sidecar.extension.dnt", ".mbp"},

                                               {"gui.pdf.spinner.delay", new Long(2000)},
                                             {"gui.pdf.spinner.period", new Long(3000)},
                                               {"platform.screen.dpi", new Integer(167)},
                                               {"topaz.stylesheet", "reflow.tss"},
                                                {"topaz.allow.manual.zoom", Boolean.FALSE},
                                               {"topaz.max_mem_allowed", new Integer(20*1024)},
                                               {"booklet.saved_setting", "saved_settings"},

                                               {"booklet.font_size", new Integer(25)},
                                               {"booklet.font_family", "serif"},
                                               {"booklet.line_spacing", new Integer(1)},
                                               {"booklet.leftMargin", new Integer(40)},
                                               {"booklet.rightMargin", new Integer(40)},
                                               {"booklet.yMargin", new Integer(16)},
                                               {"home.progress_meter.max_length", new Integer(1000000)},

                                               {"link.prefix.xyml.buy", "https://www.amazon.com/gp/g7g/fws/anchor/buyEbook.xml"},
                                               { "link.prefix.xyml.detail", "https://www.amazon.com/gp/g7g/fws/anchor/detailPageEbook.xml"},
                                               {"link.prefix.xyml.book.asin.symbol", "asin="},
                                               {"link.prefix.xyml.book.asin.dummy", "XXXXXX"},

                                               {"quick_lookup.disable", Boolean.FALSE},
                                               {"quick_lookup.antialias.disable", Boolean.FALSE},
                                               {"quick_lookup.activation_delay", new Long(500)},
                                               {"quick_lookup.always_clean_up_previous_def", Boolean.TRUE},

                                              {"booklet.sdk.0" , "com.amazon.ebook.booklet.mobireader.impl.reader.MobiBookViewer"},
                                              {"booklet.sdk.1", "com.amazon.ebook.booklet.topazreader.impl.TopazBookViewer"},
                                              {"booklet.sdk.2", "com.amazon.ebook.booklet.pdfreader.impl.PDFBookViewer"},
                                              {"booklet.sdk.3", "com.amazon.ebook.booklet.htmlreader.impl.HTMLBookViewer"},

                                              {"booklet.sdk.4", ""},


                                              {"pdf.auto.crop.max.wait.time", new Long(6000)},
                                              
                                              {"gui.image.loading.x", new Integer(275)},
                                              {"gui.image.loading.y", new Integer(390)},
                                              {"gui.image.loading", "Zooming..."},

                                              {"preview.download.title" , "Downloading"},
                                              {"preview.download.str1" , "Now downloading the book..."},
                                              {"preview.download.str2" , "It will automatically open when the download is complete."},
                                              {"preview.download.side.margin", new Integer(100)},
                                              {"preview.download.line.margin", new Integer(24)},

                                              {"gui.button.label.go_to_last_page", "go to last page" },

                                              {"gui.alert.beyond.TSC", "To continue reading, please wait until the rest of the book finishes downloading."},

                                              {"gui.reader.location.message", "Location {0}"},
                                              {"gui.reader.location","Location "},
                                              {"gui.reader.locations","Locations "},
                                              {"gui.reader.page","Page "},
                                              {"gui.reader.pages","Pages "},
                                              {"gui.reader.currentpage", "Current page {0} of {1}"},
                                              {"gui.reader.opening", "Opening... "},
                                              {"gui.reader.pdfsecurityhandler", "This PDF is protected with DRM or encryption and cannot be read on your Kindle."},
                                              {"gui.reader.pdfpasswordprotected", "This PDF is password protected and cannot be read on your Kindle."},
                                              {"gui.reader.pdfunabletopen", "This PDF cannot be opened due to embedded features not yet supported by Kindle."},
                                              {"gui.reader.unsupported_pdf_feature", "This PDF cannot be opened due to embedded features not yet supported by Kindle."},
                                              {"gui.reader.pdf.error.elements.missing", "Some elements on this page could not be displayed."},

                                                {"gui.menu.context.sync_last_location", "Sync to Furthest Page Read"},
                                                {"gui.menu.context.sync_last_location.spoken", "Sync to Furthest Page Red"},

                                                {"gui.overlay.sync_position.title", "Sync to Furthest Page Read"},
                                                {"gui.overlay.sync_position.title.spoken", "Sync to Furthest Page Red"},

                                                {"gui.overlay.sync_position.default.body.pattern",
                                                    "You are currently at location {0}, the furthest read location across all your devices is {1}. Go to that location?"},
                                                {"gui.overlay.sync_position.default.body.pattern.spoken",
                                                    "You are currently at location {0}, the furthest red location across all your devices is {1}. Go to that location?"},
                                                {"gui.overlay.sync_position.body.pattern.location",
                                                    "You are currently at location {0}. The furthest read location is {2}, from \"{4}\" at {5} {6}. Go to that location?"},
                                                {"gui.overlay.sync_position.body.pattern.location.spoken",
                                                    "You are currently at location {0}. The furthest red location is {2}, from \"{4}\" at {5} {6}. Go to that location?"},
                                                {"gui.overlay.sync_position.body.pattern.page.page",
                                                    "You are currently on page {0}. The furthest read page is {2}, from \"{4}\" at {5} {6}. Go to that page?"},
                                                {"gui.overlay.sync_position.body.pattern.page.page.spoken",
                                                    "You are currently on page {0}. The furthest red page is {2}, from \"{4}\" at {5} {6}. Go to that page?"},
                                                {"gui.overlay.sync_position.body.pattern.percent.percent",
                                                    "You are currently on an unnumbered page, {1,number,percent} into the book. The furthest read page is an unnumbered page, {3,number,percent} into the book, from \"{4}\" at {5} {6}. Go to that page?"},
                                                {"gui.overlay.sync_position.body.pattern.percent.percent.spoken",
                                                    "You are currently on an unnumbered page, {1,number,integer} percent into the book. The furthest red page is an unnumbered page, {3,number,integer} percent into the book, from \"{4}\" at {5} {6}. Go to that page?"},

                                                 {"gui.overlay.sync_position.body.pattern.page.page.minor",
                                                    "You are currently on page {0}. You have read further on this page, from \"{4}\" at {5} {6}. Go to the furthest place read?"},
                                                 {"gui.overlay.sync_position.body.pattern.page.page.minor.spoken",
                                                    "You are currently on page {0}. You have red further on this page, from \"{4}\" at {5} {6}. Go to the furthest place red?"},
                                                 {"gui.overlay.sync_position.body.pattern.percent.percent.minor",
                                                    "You are currently on an unnumbered page, {1,number,percent} into the book. You have read further into this book, from \"{4}\" at {5} {6}. Go to the furthest place read?"},
                                                 {"gui.overlay.sync_position.body.pattern.percent.percent.minor.spoken",
                                                    "You are currently on an unnumbered page, {1,number,integer} percent into the book. You have red further into this book, from \"{4}\" at {5} {6}. Go to the furthest place red?"},

                                                {"gui.overlay.sync_position.body.pattern.percent.page",
                                                    "You are currently on an unnumbered page, {1,number,percent} into the book. The furthest read page is {2}, {3,number,percent} into the book, from \"{4}\" at {5} {6}. Go to that page?"},
                                                {"gui.overlay.sync_position.body.pattern.percent.page.spoken",
                                                    "You are currently on an unnumbered page, {1,number,integer} percent into the book. The furthest red page is {2}, {3,number,integer} percent into the book, from \"{4}\" at {5} {6}. Go to that page?"},
                                                {"gui.overlay.sync_position.body.pattern.page.percent",
                                                    "You are currently on page {0}, {1,number,percent} into the book. The furthest read page is an unnumbered page, {3,number,percent} into the book, from \"{4}\" at {5} {6}. Go to that page?"},
                                                 {"gui.overlay.sync_position.body.pattern.page.percent.spoken",
                                                    "You are currently on page {0}, {1,number,integer} percent into the book. The furthest red page is an unnumbered page, {3,number,integer} percent into the book, from \"{4}\" at {5} {6}. Go to that page?"},

                                                {"gui.overlay.sync_position.body.date.choice.limits", new double[] {-2, -1, 0, 1}},
                                                {"gui.overlay.sync_position.body.date.choice.formats", new String[] {"on {7}", "yesterday", "today", "on {7}"}},
                                                {"gui.overlay.sync_position.body.time.formatter", DateFormat.getTimeInstance(DateFormat.SHORT)},
                                                {"gui.overlay.sync_position.body.date.formatter", DateFormat.getDateInstance(DateFormat.LONG)},

                                                {"gui.overlay.sync_position.min_location_change", new Integer(10)},

                                                {"gui.overlay.sync_last_location.title", "Syncing to Furthest Page Read..."},
                                                {"gui.overlay.sync_last_location.title.spoken", "Syncing to Furthest Page Red..."},

                                                {"gui.overlay.sync_last_location.message", "Retrieving furthest page read..."},
                                                {"gui.overlay.sync_last_location.message.spoken", "Retrieving furthest page red..."},


                                                {"gui.alert.sync_last_location.error", "Unable to retrieve the furthest location read. If this is the first time you opened this book, your device will update your location when you close the book or your device goes to sleep."},
                                                {"gui.alert.sync_last_location.error.spoken", "Unable to retrieve the furthest location red. If this is the first time you opened this book, your device will update your location when you close the book or your device goes to sleep."},

                                                {"gui.alert.sync_last_location.same_location", "Already at furthest read location."},
                                                {"gui.alert.sync_last_location.same_location.spoken", "Already at furthest red location."},
                                                {"gui.reader_position", "Loc. {0} "},
                                                {"gui.reader_pdf_position", "Page {0} "},
                                                {"gui.reader_pdf_position_range", "Page {0}-{1}"},
                                                {"gui.reader_clipping_note", "Note"},
                                                {"gui.reader_clipping_highlight", "Highlight"},
                                                {"gui.reader_clipping_bookmark", "Bookmark"},
                                                {"gui.reader_clipping_clipping", "Clipping"},
                                                {"gui.reader_clipping_clipping_reach_limit",
                                                    "<You have reached the clipping limit for this item>"},
                                                {"gui.reader_clipping_clipping_password_protected",
                                                    "<This item is password protected>"},
                                                {"gui.reader_clipping_clipping_copy_protected",
                                                    "<This item is copy protected>"},
                                                {"gui.reader_clipping_clipping_reach_limit_no_publisher",
                                                    "<You have reached the clipping limit set by the publisher>"},
                                                {"gui.reader_clipping_clipping_reach_limit_publisher",
                                                    "<You have reached the clipping limit set by the publisher {0}>"},
                                                {"gui.reader_clipping_labeled_page_range.limits", new double[] {0, 1, 2}},
                                                {"gui.reader_clipping_labeled_page_range.choices",
                                                    new String[] {"on Unnumbered Page", "on Page {1}", "on Pages {1}-{2}"}},
                                                {"gui.reader_clipping_pdf_location", "{0}"},
                                                {"gui.reader_clipping_.annotation.seperator", "=========="},

                                                {"gui.reader_clippings.date.format", DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL)},
                                                {"gui.reader_clippings.book.highlight.format",
                                                    "{0} ({1})\r\n- Highlight {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.highlight.format.no.author",
                                                    "{0}\r\n- Highlight {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.note.format",
                                                    "{0} ({1})\r\n- Note {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.note.format.no.author",
                                                    "{0}\r\n- Note {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.bookmark.format",
                                                    "{0} ({1})\r\n- Bookmark {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.bookmark.format.no.author",
                                                    "{0}\r\n- Bookmark {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.clipping.format",
                                                    "{0} ({1})\r\n- Clipping {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.clipping.format.no.author",
                                                    "{0}\r\n- Clipping {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},

                                                {"gui.reader_clippings.book.highlight.format.pdf",
                                                    "{0} ({1})\r\n- Highlight on {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.highlight.format.pdf.no.author",
                                                    "{0}\r\n- Highlight on {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.note.format.pdf",
                                                    "{0} ({1})\r\n- Note on {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.note.format.pdf.no.author",
                                                    "{0}\r\n- Note on {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.bookmark.format.pdf",
                                                    "{0} ({1})\r\n- Bookmark on {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.bookmark.format.pdf.no.author",
                                                    "{0}\r\n- Bookmark on {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.clipping.format.pdf",
                                                    "{0} ({1})\r\n- Clipping on {2} | Added on {3}\r\n\r\n{4}\r\n==========\r\n"},
                                                {"gui.reader_clippings.book.clipping.format.pdf.no.author",
                                                    "{0}\r\n- Clipping on {1} | Added on {2}\r\n\r\n{3}\r\n==========\r\n"},
                                                {"gui.reader_clipping_labeled_page","on Page {0}"},
                                                {"gui.reader_clipping_unlabeled_page","on Unnumbered Page"},

                                                {"accessibility.delay1", new Integer(250)},
                                                {"newspaper.issue.pattern", "{0} Issue"},
                                                {"book.sample.pattern", "Sample {0}"},
                                                {"mashhead.max.width", new Integer(308)},
                                                {"mashhead.height", new Integer(40)},

                                                {"reader.book.no.asin", "ASIN metadata is not present in the book.  Thus the feature is unavailable."},
                                                {"reader.book.no.ota.store", "OTA Store not available at the moment.  Please try again later"},
                                                {"annotations.unavailable.alert", "Annotation feature is not available at the moment.  Please try again later"},
                                                {"topazreader.author.first_and_lastname.separator", ", "},
                                                {"topazreader.authors.separator", ";"},
                                                {"mobireader.author.first_and_lastname.separator", ", "},
                                                {"mobireader.authors.separator", ";"},
                                                {"gui.reader_clipping.page_label_location",
                                                    new ChoiceFormat("0#{1}|0<{0}\' | \'{1}")},
                                                    {"no.dicitonary", "There is no dictionary in your device."},
                                                    {"no.default.dictionary", "There is no {0} dictionary in your device."}
                                            };

    /**
     * ListResourceBundle calls this the first time a key is looked up, copies every pair into its
     * own key map, and then serves lookups from that map. Edits to the array after that first
     * lookup therefore do not reach getObject. If two rows used the same key, both would land in
     * the same map, so only one value could ever be returned. The shared entries include one
     * MessageFormat whose choice argument 0 adds nothing, while a value of 1 or more appends a
     * comma and argument 1 before the period. The two DateFormat entries are created with the
     * default locale at class load.
     */
    @Override
    public Object[][] getContents() {
        // Returns the static array itself rather than a copy, so any caller of getContents that
        // writes into a row changes it for every later reader. The ChoiceFormat values in the
        // table return their chosen text with its {n} placeholders unfilled, so a caller needs a
        // MessageFormat step afterwards. The article count picks "Article" for 1 and "Articles"
        // for 2 and above, and ChoiceFormat uses the first choice for values below 1. The
        // page-label choice returns "{1}" for 0 and "{0} | {1}" for any positive value, where the
        // quotes keep the bar from splitting the choices.
        return resourceEntries;
    }
}

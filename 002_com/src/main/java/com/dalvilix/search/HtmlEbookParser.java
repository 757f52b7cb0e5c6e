/*
 * Turns a book's markup, read through a TokenScanner, into a stream of entities, and keeps a stack
 * of open tag ids with a parallel stack of style states. Within getNextEntity, parseOneEntity
 * scans one raw entity with a small state machine, and interpretTagStack checks each tag against
 * the open-tag stack and may queue implied closing tags in pendingTags. getNextEntity then pushes
 * or pops both stacks and records the tag that getTag reports. startParse or resumeParse sets the
 * scan position and resets or replaces the stacks. Table handling relies on static flags shared by
 * every instance and on a list of table positions to flatten.
 */
package com.dalvilix.search;

import com.dalvilix.layout.LinkElement;
import com.dalvilix.huffdic.index.MobiBook;
import com.dalvilix.common.util.logging.Log;
import com.dalvilix.reader.content.search.style.StyleStack;
import com.dalvilix.reader.content.search.style.StyleState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class HtmlEbookParser extends Parser {
   /**
    * Static, so a change made by any instance is seen by every parser: the flag is switched off on
    * reaching a flattened table and back on at its closing tag. The constructor, startParse and
    * resumeParse reset it to true.
    */
   public static boolean tableEnabled = true;
   /**
    * Integer positions of tags 44 whose content is parsed with tables off; addFlattenId keeps this
    * list free of duplicates.
    */
   private Vector flattenIds;
   /**
    * This is static and set by each new parser from its book's header version, so it follows the
    * most recently opened book.
    */
   private static boolean inlineMode = false;
   private boolean ignoreEntities;
   /**
    * Gates the skipping of tag 37 blocks marked no-ncx-support in getNextEntity.
    */
   private static boolean ncxSupport = true;
   private boolean tableForced;
   /**
    * Where the next parseOneEntity call starts: 0 uses the engine's initial state, 5 follows an
    * opening tag 49 and scans in engine state 1 until action 12, and 1 follows that action, so the
    * next tag is read as closing.
    */
   private int inputState;
   /**
    * Set by action 12; while it is set, a tag name other than 49 sends scanning back to engine
    * state 1, so only tag 49 ends the block.
    */
   boolean scriptPending;
   /**
    * Open tag ids, with the top at getFromTop index 0; nodeStack gets a matching StyleState only
    * when rootNode is set.
    */
   private ShortStack tagNameStack;
   private StyleStack nodeStack;
   private StyleState rootNode;
   /**
    * Closing tags queued by interpretTagStack; getNextEntity reports them from pendingIndex onward
    * before reading any new input.
    */
   private ShortStack pendingTags;
   private int pendingIndex;
   /**
    * Stacks are pushed or popped only for tags past this position, and -1 lets every tag count.
    * resumeParse sets the limit, and a table at or before it lowers it to just before that table.
    */
   private int flattenLimit;
   /**
    * Code of the last result, returned by getEntityType. 2 means a tag that getTag can read;
    * interpretTagStack sets 8 for a refused tag in the symbol category while tables are forced.
    */
   private int resultType;
   /**
    * Tag id and flags of the last reported tag, handed out by getTag; tagName is the tag still
    * being parsed or held.
    */
   private short currentTag;
   private boolean tagClosing;
   private boolean tagNeutral;
   private com.dalvilix.search.StyleStack attributes;
   /**
    * Tag under way, 0 for none. When interpretTagStack queues closings it leaves this set, so the
    * held tag is handled once the queue drains.
    */
   private short tagName;
   /**
    * Set by action 4 and cleared by action 5; getTag reports this value as the closing flag.
    */
   private boolean inRawText;
   /**
    * Set when a tag ends with action 9 and forced on by interpretTagStack for marker tags; a
    * self-closing tag is never pushed.
    */
   private boolean selfClosing;
   private final TextBuffer entityText;
   /**
    * One-element arrays used as out-parameters of readCharacter: the flag handed to the engine's
    * readText/readEntity, and the count of consecutive continuations.
    */
   boolean[] quoteFlags;
   int[] quoteDepths;

   public HtmlEbookParser(MobiBook book) {
      this.flattenIds = new Vector();
      this.ignoreEntities = false;
      this.tableForced = false;
      this.scriptPending = false;
      this.tagNameStack = new ShortStack();
      this.nodeStack = new StyleStack();
      this.pendingTags = new ShortStack();
      this.pendingIndex = 0;
      this.attributes = new com.dalvilix.search.StyleStack();
      this.entityText = new TextBuffer();
      this.quoteFlags = new boolean[]{false};
      this.quoteDepths = new int[]{0};
      inlineMode = book.header.formatVersion < 2;

      this.flattenIds.removeAllElements();
      // The shared flag is reset for every parser. The engine starts at
      // ParserDefaults.START_STATE, and a flattenLimit of -1 lets every tag update the stacks.
      tableEnabled = true;
      this.engine = new TokenScanner(book);
      this.engine.setPosition(ParserDefaults.START_STATE);
      this.flattenLimit = -1;
   }

   /**
    * The header state acts as a cache. At 0, the first call marks it 1 and scans from position 0
    * until the first reported tag or an entity 0, 1 or 5. The state becomes 2 only when that first
    * tag has id 1, and later calls just read the stored state.
    */
   public static boolean parseDocument(MobiBook book) {
      if(book.header.getState() == 0) {
         book.header.setState(1);
         Parser conv = new HtmlEbookParser(book);
         conv.startParse(0, false, null);

         boolean tag = false;
         do {
            switch(conv.getNextEntity()) {
            case 0:
            case 1:
            case 5:
               tag = true;
               break;
            case 2:
               boolean[] isClosing = new boolean[]{false};
               boolean[] isNeutral = new boolean[]{false};
               short tagId = conv.getTag(isClosing, isNeutral);
               tag = true;
               if(tagId == 1) {
                  book.header.setState(2);
               }
               break;
            }
         } while(!tag);
      }

      return book.header.getState() == 2;
   }

   /**
    * Clears all per-parse state and moves the engine to start. tableEnabled ends false when start
    * is one of the flatten ids, so a parse beginning at a flattened table runs with tables off.
    */
   @Override
   public boolean startParse(int start, boolean force_openstack, StyleState topNode) {
      this.tagNameStack.removeAllElements();
      this.pendingTags.removeAllElements();
      this.pendingIndex = 0;
      this.nodeStack.removeAllElements();
      this.rootNode = topNode;
      this.tagName = 0;
      this.resultType = 4;
      this.clearEntityText();
      this.clearAttributes();
      this.engine.reset();
      this.engine.setPosition(start);
      this.inputState = 0;
      this.scriptPending = false;
      this.tableForced = false;
      tableEnabled = true;

      for(int id = 0; id < this.flattenIds.size(); ++id) {
         if(start == ((Integer)this.flattenIds.elementAt(id)).intValue()) {
            tableEnabled = false;
         }
      }

      this.flattenLimit = -1;
      // A parse not starting at 0 gets tags 1 and 2 and two StyleStates built from topNode as
      // context. The result is then false only when force_openstack is set and the engine reports
      // nothing pending.
      if(start != 0) {
         this.tagNameStack.pushShort((short)1);
         this.tagNameStack.pushShort((short)2);
         this.nodeStack.push(new StyleState(topNode));
         this.nodeStack.push(new StyleState(topNode));
         return !force_openstack || this.engine.hasPending();
      } else {
         return true;
      }
   }

   /**
    * Continues from start with the caller's stacks: tags and states are assigned, not copied, so
    * later pushes and pops change the caller's objects. Unlike startParse it keeps resultType and
    * scriptPending and takes flattenLimit from flatten, so tags at or before that position leave
    * the adopted stacks unchanged.
    */
   @Override
   public void resumeParse(int start, int flatten, StyleState topNode, ShortStack tags, StyleStack states) {
      this.tableForced = false;
      tableEnabled = true;

      for(int id = 0; id < this.flattenIds.size(); ++id) {
         if(start == ((Integer)this.flattenIds.elementAt(id)).intValue()) {
            tableEnabled = false;
         }
      }

      this.pendingTags.removeAllElements();
      this.pendingIndex = 0;
      this.rootNode = topNode;
      this.tagName = 0;
      this.clearEntityText();
      this.clearAttributes();
      this.engine.reset();
      this.flattenLimit = flatten;
      this.engine.setPosition(start);
      this.inputState = 0;
      // Both checks only log; a size mismatch does not stop the stacks from being replaced.
      Log.check(8, this.tagNameStack.size() != this.nodeStack.size(), "ERROR " + this.tagNameStack.size() + " " + this.nodeStack.size());
      Log.check(8, tags.size() != states.size(), "ERROR");
      this.tagNameStack = tags;
      this.nodeStack = states;
   }

   @Override
   public int getPosition() {
      return this.engine.getPosition();
   }

   /**
    * Registers a table position. A parse starting there, or getNextEntity reaching an opening tag
    * 44 there, switches tables off until a closing tag 44 arrives.
    */
   public void addFlattenId(int i) {
      if(!this.flattenIds.contains(new Integer(i))) {
         this.flattenIds.addElement(new Integer(i));
      } else {
         Log.log(4, "A table to flatten ID was added while it is already present in the table to flatten array - Should never occur!");
      }

   }

   /**
    * Writes the static flag, so it affects every parser instance.
    */
   public void setTableEnabled(boolean enabled) {
      tableEnabled = enabled;
   }

   /**
    * Returns the next entity code. Queued closings come first. Otherwise a held tag is reused, or
    * a new entity is parsed, filtered for tables and no-ncx-support blocks, and checked by
    * interpretTagStack; an accepted tag then updates the stacks. Rejected tags give 4, or 8 when
    * interpretTagStack set it.
    */
   @Override
   public int getNextEntity() {
      if(this.pendingIndex != this.pendingTags.size()) {
         // closing tags queued by interpretTagStack are reported one by one
         this.tagClosing = true;
         this.currentTag = this.pendingTags.getAt(this.pendingIndex++);
         this.tagNeutral = false;
         if(this.pendingIndex == this.pendingTags.size()) {
            this.pendingTags.removeAllElements();
            this.pendingIndex = 0;
         }

         // Queued closings pop the stacks only past flattenLimit, matching the rule under which
         // the tags were pushed.
         if(this.getPosition() > this.flattenLimit) {
            if(this.tagNameStack.size() > 0) {
               this.tagNameStack.pop();
            }

            if(this.nodeStack.size() > 0) {
               this.nodeStack.pop();
            }
         }

         this.resultType = 2;
         return this.resultType;
      } else {
         int entity = 2;
         // tagName is still set when interpretTagStack queued closings for it; the scan is then
         // skipped and the held tag is processed below.
         if(this.tagName == 0) {
            int start = this.engine.getPosition();
            entity = this.parseOneEntity();
            if(entity != 4) {
               Log.check(8, this.engine == null, "must not be");
            }

            if(tableEnabled) {
               // With tables on, a tag 44 at or before flattenLimit lowers the limit to one less
               // than its position, so tags from this table on update the stacks again. For
               // example, a limit of 500 and a table at 300 give 299.
               if(entity == 2 && this.tagName == 44) {
                  int tablePosition = this.getPosition();
                  if(tablePosition <= this.flattenLimit) {
                     this.flattenLimit = tablePosition - 1;
                  }

                  if(!this.inRawText) {
                     // An opening table whose position is a flatten id is swallowed and switches
                     // tables off for every parser until its closing tag.
                     for(int i = 0; i < this.flattenIds.size(); ++i) {
                        if(tablePosition == ((Integer)this.flattenIds.elementAt(i)).intValue()) {
                           Log.log("TABLE_FEATURE", "[parser#get_next_entity] A table which should be flattened was encountered (ID:" + tablePosition + ")- entering table disabled mode..." );
                           tableEnabled = false;
                           this.resetTag();
                           return 4;
                        }
                     }
                  }
               }
            } else if(entity == 2 && CharTables.isSymbolCategory(this.tagName)) {
               // Tables are off here: every tag in the symbol category is swallowed, and a closing
               // tag 44 also switches tables back on.
               if(this.tagName == 44 && this.inRawText) {
                  Log.log("TABLE_FEATURE", "[parser#get_next_entity] Parser was in table disabled mode and a closing table tag was encountered (pos:" + this.getPosition() + ")- entering in table enabled mode..." );
                  tableEnabled = true;
               }

               this.resetTag();
               return 4;
            }

            // A tag 37 whose attribute 111 equals no-ncx-support starts a skip. Opening 37 tags
            // raise the depth and closing ones lower it, for example 1, 2, 1, 0 for open, open,
            // close, close. The loop also stops at entity 0. On a normal exit the entity left is
            // the matching closing tag 37, which goes through the checks below.
            if(ncxSupport && entity == 2 && this.tagName == 37) {
               String attValue = this.attributes.textOf((short)111);
               int depth = 1;
               if(attValue != null && attValue.equals("no-ncx-support")) {
                  // skip everything up to the matching closing tag
                  while(depth > 0 && entity != 0) {
                     entity = this.parseOneEntity();
                     if(!this.inRawText && entity == 2 && this.tagName == 37) {
                        ++depth;
                     }

                     if(this.inRawText && entity == 2 && this.tagName == 37) {
                        --depth;
                     }
                  }
               }
            }

            // ignoreEntities stays false as the constructor sets it, so entity 6 is dropped by
            // calling again; each skipped entity adds one nested call.
            if(!this.ignoreEntities && entity == 6) {
               return this.getNextEntity();
            }

            // Entities 0, 1, 3, 5, 6 and 7 pass straight through. 4 returns without touching the
            // stacks, and only 2 reaches interpretTagStack.
            if(entity != 0 && entity != 1 && entity != 3 && entity != 5 && entity != 7 && entity != 6) {
               if(entity == 4) {
                  return 4;
               }

               Log.check(8, entity != 2, "ERROR get_next_entity : HTMLEBOOKPARSER: ASSERT (entity == Tag):" + (entity == 2));
               // false means either the tag was dropped by resetTag, or closings were queued and
               // tagName kept for the next call; this call returns 4 or 8 in both cases.
               if(!this.interpretTagStack(start)) {
                  if(this.resultType == 8) {
                     return 8;
                  }

                  return 4;
               }
            } else {
               this.resultType = entity;
               return entity;
            }
         }

         Log.check(8, this.tagName == 0, "ERROR get_next_entity : HTMLEBOOKPARSER: ASSERT (tag_name != RET_None)" + (this.tagName != 0));
         // A closing tag pops both stacks. An opening tag that is not self-closing pushes its id
         // and, when rootNode is set, a StyleState copied from the top node (or from rootNode on
         // an empty stack) with the tag applied. Tags at or before flattenLimit leave the stacks
         // unchanged.
         if(this.inRawText && this.getPosition() > this.flattenLimit) {
            if(this.tagNameStack.size() > 0) {
               this.tagNameStack.pop();
            }

            if(this.nodeStack.size() > 0) {
               this.nodeStack.pop();
            }
         } else if(!this.selfClosing && this.getPosition() > this.flattenLimit) {
            this.tagNameStack.pushShort(this.tagName);
            if(this.rootNode != null) {
               StyleState node;
               if(this.nodeStack.size() > 0) {
                  node = new StyleState((StyleState)this.nodeStack.peek());
               } else {
                  node = new StyleState(this.rootNode);
               }

               node.applyTag(this.tagName, this.attributes);
               this.nodeStack.push(node);
            }
         }

         // Publishes the tag for getTag, and clears tagName so the next call scans fresh input.
         this.resultType = entity;
         this.currentTag = this.tagName;
         this.tagClosing = this.inRawText;
         this.tagNeutral = this.selfClosing;
         this.tagName = 0;
         return 2;
      }
   }

   @Override
   public int getEntityType() {
      return this.resultType;
   }

   @Override
   public TextBuffer getEntityText() {
      return this.entityText;
   }

   /**
    * Meant to be read right after a tag result; fills the one-element arrays is_closing and
    * is_neutral, and the second check logs when both flags are set.
    */
   @Override
   public short getTag(boolean[] is_closing, boolean[] is_neutral) {
      Log.check(8, this.resultType != 2, "ERROR in HTMLEBookParser in get_tag :ASSERT (tr_entity == Tag)" + (this.resultType == 2));
      is_closing[0] = this.tagClosing;
      is_neutral[0] = this.tagNeutral;
      Log.check(8, this.tagNeutral && this.tagClosing, "ERROR in HTMLEBookParser in get_tag :ASSERT (!(tr_stack_neutral && tr_is_closing))" + (!this.tagNeutral || !this.tagClosing));
      return this.currentTag;
   }

   /**
    * Falls back to rootNode when the stack is empty; parseDocument passes null as that node.
    */
   @Override
   public StyleState getCurrentNode() {
      return this.nodeStack.size() > 0?(StyleState)this.nodeStack.peek():this.rootNode;
   }

   private void clearEntityText() {
      this.entityText.clear();
   }

   private void clearAttributes() {
      this.attributes.removeAllElements();
   }

   /**
    * Runs the engine until one raw entity is complete and returns its code. 2 means a tag left in
    * tagName, inRawText, selfClosing and attributes. 3, 6 and 7 come from other blocks, text and
    * entity codes come through readCharacter, and 0 marks end of input. The local state follows
    * the tag being read: 0 none, 1 name expected, 2 attribute name, 3 after a name, 4 value, 6
    * waiting for action 84. A q_count of 1 discards the tag when its end arrives.
    */
   private int parseOneEntity() {
      int[] action_out = new int[]{0};
      int[] action = new int[]{0};
      int q_count = 0;
      int state = this.inputState;
      if(this.inputState == 1) {
         this.inRawText = true;
         this.engine.setState(2);
      } else if(this.inputState == 5) {
         this.engine.setState(1);
      } else {
         engine.setState(engine.getInitialState());
      }

      byte token;
      do {
         // The scan gets a limit of 30 only while the engine is in its initial state and no tag is
         // under way; otherwise it is unbounded.
         int limit = engine.getState() == engine.getInitialState() && state == 0?30:Integer.MAX_VALUE;
         token = engine.scan(action_out, limit);
         switch(token) {
         case 0:
            if(engine.consumeAction(action_out[0], action)) {
               // Any action other than 16 and 6 ends a run, so the continuation count kept by
               // readCharacter never carries across a tag.
               if(action[0] != 16 && action[0] != 6) {
                  this.quoteFlags[0] = false;
                  this.quoteDepths[0] = 0;
               }

               switch(action[0]) {
               // Tag end, where action 9 marks the tag self-closing. A tag flagged by q_count is
               // thrown away and scanning continues. An opening tag 49 makes the next call scan in
               // engine state 1, and a closing one restores the initial state.
               case 1:
               case 9:
                  Log.check(8, state == 0, "ERROR, parse_one_entity : HTMLEBookParser : (state != WaitNothing)" + (state != 0));
                  this.selfClosing = action[0] == 9;
                  if(q_count != 0) {
                     this.tagName = 0;
                     state = 0;
                  } else {
                     if(this.tagName == 49) {
                        this.inputState = this.inRawText?0:5;
                     }

                     return 2;
                  }
                  break;
               // Actions 2 and 3 start something skipped as a whole: the engine goes to state 4
               // and q_count flags it for discarding.
               case 2:
               case 3:
                  Log.check(8, state != 0, "parse_one_entity : HTMLEBookParser (state != WaitNothing)");
                  state = 1;
                  this.engine.setState(4);
                  q_count = 1;
                  break;
               // Action 4 begins a tag reported as closing, and action 5 one reported as opening.
               case 4:
                  Log.check(8, state != 0, "ERROR, parse_one_entity : HTMLEBookParser :(state == WaitNothing)" + (state == 0));
                  this.inRawText = true;
                  state = 1;
                  q_count = 0;
                  break;
               case 5:
                  Log.check(8, state != 0, "ERROR, parse_one_entity : HTMLEBookParser :(state == WaitNothing)" + (state == 0));
                  this.inRawText = false;
                  state = 1;
                  q_count = 0;
                  break;
               case 6:
                  Log.check(8, state != 0, "ERROR, parse_one_entity : HTMLEBookParser (state == WaitNothing)" + (state == 0));
                  // Entity text goes through readCharacter, which may turn the code into 4.
                  int entityType = this.engine.readEntity(this.entityText, this.quoteFlags[0]);
                  return this.readCharacter(entityType, this.quoteFlags, this.quoteDepths);
               case 7:
               case 10:
                  Log.check(8, state == 0, "ERROR, parse_one_entity : HTMLEBookParser (state != WaitNothing)" + (state != 0));
                  // In state 1 a value before any name discards the tag. In state 4 the attribute
                  // value is read and state 2 then expects the next attribute name.
                  switch(state) {
                  case 1:
                     q_count = 1;
                     this.engine.setState(4);
                     continue;
                  case 4:
                     this.completeAttribute(true, true);
                     state = 2;
                     continue;
                  default:
                     this.engine.setState(4);
                     continue;
                  }
               // Only after an attribute name (state 3) does action 8 lead to a value; anywhere
               // else it discards the tag.
               case 8:
                  if(state != 3) {
                     this.engine.setState(4);
                     q_count = 1;
                  } else {
                     state = 4;
                  }
                  break;
               case 11:
                  Log.check(8, state == 0, "ERROR, parse_one_entity : HTMLEBookParser :(state != WaitNothing)" + (state != 0));
                  // Action 11 in state 3 means the previous attribute got no value; it is marked
                  // complete and the new name is read as the next attribute.
                  if(state == 3) {
                     this.attributes.pristine = true;
                     state = 2;
                  }

                  switch(state) {
                  case 1:
                     // While scriptPending is set, only tag 49 is accepted and any other name
                     // returns to engine state 1. Names failing isLetter become 0 and flag the tag
                     // for discarding. A valid closing tag skips attribute reading via engine
                     // state 4 but keeps q_count 0, so its end is still reported.
                     this.tagName = this.engine.readName();
                     if(this.scriptPending && this.tagName != 49) {
                        this.inputState = 5;
                        this.engine.setState(1);
                        continue;
                     }

                     this.scriptPending = false;
                     if(!CharTables.isLetter(this.tagName)) {
                        this.tagName = 0;
                     }

                     if(!this.inRawText && this.tagName != 0) {
                        state = 2;
                     } else {
                        this.engine.setState(4);
                        q_count = this.tagName == 0?1:0;
                     }

                     if(q_count == 0) {
                        this.clearAttributes();
                     }
                     continue;
                  case 2: {
                     short attr = this.engine.readName();
                     // A 0 name moves the engine to state 3 without recording an attribute.
                     if(attr == 0) {
                        this.engine.setState(3);
                        continue;
                     }

                     this.attributes.pushAttr(attr);
                     state = 3;
                     continue;
                  }
                  case 4:
                     state = 2;
                     continue;
                  default:
                     Log.log(8, "ERROR GL_OK in HMTLEBOOKPARSER");
                     continue;
                  }
               case 12:
                  // Text gathered in engine state 1 is returned as entity 7 minus its last two
                  // characters. inputState 1 then makes the next tag read as closing, and
                  // scriptPending lets only tag 49 close the block.
                  Log.check(8, this.inputState != 5, ", parse_one_entity : HTMLEBookParser:(in_script != WaitScript)");
                  this.engine.flush(this.entityText, false, false);
                  this.entityText.assignSlice(this.entityText, 0, this.entityText.getLength() - 2);
                  this.inRawText = true;
                  this.inputState = 1;
                  this.scriptPending = true;
                  return 7;
               case 16:
                  Log.log(2, "ID_TEXT_ENTITY");
                  Log.check(8, state != 0, "HTMLEBookParser : ASSERT (state == WaitNothing);" + (state == 0));
                  return this.readCharacter(this.engine.readText(this.entityText, this.quoteFlags[0]), this.quoteFlags, this.quoteDepths);
               case 18:
                  return 3;
               // Action 83 opens a block ending at action 84, which returns its text as entity 6
               // minus the last three characters.
               case 83:
                  Log.check(8, state != 0, "HTMLEBookParser : ASSERT (state == WaitNothing)");
                  this.inRawText = false;
                  q_count = 0;
                  state = 6;
                  break;
               case 84:
                  Log.check(8, state != 6, "HTMLEBookParser : ASSERT (state == WaitCDataValue)");
                  this.inRawText = true;
                  this.engine.flush(this.entityText, false, false);
                  this.entityText.assignSlice(this.entityText, 0, this.entityText.getLength() - 3);
                  return 6;
               }
            }
            break;
         case 1:
            // Token 1 discards the tag under way, returns to the initial input state and ends any
            // continuation run.
            Log.check(8, state == 0, "ERROR ASSERT (state != WaitNothing);" + (state != 0));
            this.engine.setState(4);
            q_count = 1;
            this.inputState = 0;
            this.quoteFlags[0] = false;
            this.quoteDepths[0] = 0;
            break;
         // Tokens 2 and 3 both end the input with 0.
         case 2:
         case 3:
            return 0;
         }
      } while(token != 2);

      return 0;
   }

   // '&' and combining marks extend the previous text run, at most five times in a row
   private int readCharacter(int old, boolean[] quoteSign, int[] quoteDepth) {
      // quoteDepth counts consecutive continuations: the first five return 4 and set the flag that
      // the next readText/readEntity receives. The sixth returns old and resets the count. An old
      // code of 5 is never continued.
      char lastChar = this.engine.peekChar();
      if((lastChar == 38 || lastChar >= 768 && lastChar < 880 || lastChar >= 8400 && lastChar < 8448 || lastChar >= 65056 && lastChar < 65072) && quoteDepth[0] < 5 && old != 5) {
         quoteSign[0] = true;
         ++quoteDepth[0];
         return 4;
      } else {
         quoteSign[0] = false;
         quoteDepth[0] = 0;
         return old;
      }
   }

   /**
    * Decides whether tagName is accepted against the open-tag stack. false comes either with
    * resetTag, dropping the tag, or with closings queued in pendingTags and tagName kept, so the
    * tag is handled after the queue.
    */
   private boolean interpretTagStack(int start) {
      Log.check(8, !CharTables.isLetter(this.tagName), "ERROR in interpret_tag_stack");
      // Closing marker tags, and any tag carrying attribute 120, are dropped outright.
      if(this.inRawText && CharTables.isMarker(this.tagName)) {
         this.resetTag();
         return false;
      } else {
         for(int n = 0; n < this.attributes.size(); ++n) {
            if(this.attributes.getAttrAt(n) == 120) {
               this.resetTag();
               return false;
            }
         }

         int depth = this.tagNameStack.size();
         byte category = CharTables.getCategory(this.tagName);
         boolean let_slip;
         boolean valid;
         // Marker tags never stay open: they are made self-closing and accepted when the top
         // entry's category admits them, or, on an empty stack, only for category 2.
         if(CharTables.isMarker(this.tagName)) {
            this.selfClosing = true;
            if(depth != 0 && CharTables.isInSet(this.getStackTopType(), category) || depth == 0 && category == 2) {
               valid = true;
            } else {
               this.resetTag();
               valid = false;
            }

            return valid;
         } else {
            // let_slip is true for closing and punctuation tags; isInTable uses it to decide
            // whether the search may pass a stack entry.
            if(!this.inRawText && !CharTables.isPunctuation(this.tagName)) {
               let_slip = false;
            } else {
               let_slip = true;
            }

            if(depth != 0) {
               int stack_idx = 0;
               boolean by_category;
               // Opening tags whose category passes isCategoryIn are matched by category, and all
               // others by exact id. The search runs from the top down and stops at a match, at an
               // entry isInTable will not pass, or at the bottom.
               if(CharTables.isCategoryIn(category) && !this.inRawText) {
                  by_category = true;
               } else {
                  by_category = false;
               }

               boolean is_match;
               boolean tag_ok;
               do {
                  short idx = this.getTagAt(stack_idx);
                  byte stack_type = CharTables.getCategory(idx);
                  if(by_category) {
                     is_match = stack_type == category;
                  } else {
                     is_match = idx == this.tagName;
                  }

                  tag_ok = CharTables.isInTable(let_slip, category, stack_type);
               } while(!is_match && tag_ok && ++stack_idx < depth);

               // A closing or punctuation tag that matches queues closings for every entry above
               // the match, and an opening one also for the matched entry. So a match at index 1
               // queues two tags for an opening tag and one for a closing tag, whose own pop
               // follows the queue.
               if(is_match && (CharTables.isPunctuation(this.tagName) || this.inRawText)) {
                  if(!this.inRawText) {
                     ++stack_idx;
                  }

                  for(int i = 0; i < stack_idx; ++i) {
                     short tag = this.getTagAt(i);
                     this.pendingTags.pushShort(tag);
                  }

                  return false;
               } else if(this.inRawText) {
                  this.resetTag();
                  return false;
               } else if(!CharTables.isInSet(this.getStackTopType(), category)) {
                  if(CharTables.isSymbolCategory(this.tagName) && this.tableForced && tableEnabled) {
                     this.resultType = 8;
                  }

                  this.resetTag();
                  return false;
               } else if(this.tagName == 44) {
                  for(int i = 0; i < this.tagNameStack.size(); ++i) {
                     if(this.tagNameStack.getAt(i) == 44) {
                        this.resetTag();
                        Log.log(2, "reject tag table - nested");
                        return false;
                     }
                  }

                  if(inlineMode) {
                     boolean hasAttr = false;

                     for(int i = 0; i < this.attributes.size(); ++i) {
                        if(this.attributes.getAttrAt(i) == 60) {
                           hasAttr = true;
                           break;
                        }
                     }

                     if(!hasAttr) {
                        this.resetTag();
                        Log.log(2, "reject tag table - inline");
                        return false;
                     }
                  }

                  return true;
               } else {
                  // Tags in the space category stay open even when written self-closing.
                  if(CharTables.isSpaceCategory(this.tagName)) {
                     this.selfClosing = false;
                  }

                  return true;
               }
            } else if(this.inRawText) {
               this.resetTag();
               return false;
            } else if(category == 8 || category == 3) {
               return true;
            } else {
               this.resetTag();
               return false;
            }
         }
      }
   }

   @Override
   public void setTableForced(boolean forced) {
      this.tableForced = forced;
   }

   /**
    * Reads the value of the latest attribute through the engine. On success the attribute is
    * marked complete; on failure it is removed. The check logs when there is no attribute or the
    * last one is already complete.
    */
   public boolean completeAttribute(boolean do_complete, boolean accept_angle_bracket) {
      Log.check(8, this.attributes.size() < 1 || this.attributes.pristine, "PB with completeAttributeValue in HTMLEBookParser");
      boolean completed = this.engine.completeValue(this.attributes.currentValue(), do_complete, accept_angle_bracket);
      if(completed) {
         this.attributes.pristine = true;
      } else if(this.attributes.size() > 0) {
         this.attributes.pop();
      }

      return completed;
   }

   /**
    * Drops the tag under way and its attributes; getNextEntity treats a tagName of 0 as no held
    * tag.
    */
   public void resetTag() {
      this.tagName = 0;
      this.clearAttributes();
   }

   public byte getStackTopType() {
      return this.getStackTagType(0);
   }

   public byte getStackTagType(int subScriptIndex) {
      return CharTables.getCategory(this.getTagAt(subScriptIndex));
   }

   /**
    * Index 0 is the top of the stack.
    */
   public short getTagAt(int idx) {
      return this.tagNameStack.getFromTop(idx);
   }

   @Override
   public com.dalvilix.search.StyleStack getAttributes() {
      return this.attributes;
   }

   /**
    * Writes four ints (length, position, tag count, attribute count), then one byte per tag and
    * zero padding to a multiple of four. The length excludes its own field, so the array is len +
    * 4 bytes. With ts, tags come from its buildTags and position is written; without it the tag
    * list is empty and the current position is written.
    */
   @Override
   public byte[] serialize(TagAndAttributeStack ts, int position) throws IOException {
      ShortStack stacks = new ShortStack();
      // Stays 0, so only tag bytes follow the header.
      int attrCount = 0;
      int pos = this.getPosition();
      if(ts != null) {
         StyleStack states = new StyleStack();
         LinkElement[] links = new LinkElement[1];
         ts.buildTags(stacks, states, this.rootNode, links);
         pos = position;
      }

      // pad the tag bytes to a multiple of four
      int padding = 4 - (stacks.size() + attrCount) % 4;
      // For example, 5 tags give 3 padding bytes, len 20 and 24 bytes in all; 4 tags give a
      // padding of 4, which becomes 0.
      if(padding >= 4) {
         padding = 0;
      }

      int len = 12 + stacks.size() * 1 + attrCount * 1 + padding;
      ByteArrayOutputStream trp = new ByteArrayOutputStream(len + 4);
      DataOutputStream dos = new DataOutputStream(trp);
      dos.writeInt(len);
      dos.writeInt(pos);
      dos.writeInt(stacks.size());
      dos.writeInt(attrCount);

      int i;
      for(i = 0; i < stacks.size(); ++i) {
         // The cast keeps only the low 8 bits of each tag id.
         dos.writeByte((byte)stacks.getAt(i));
      }

      for(i = 0; i < padding; ++i) {
         dos.writeByte(0);
      }

      byte[] bytes = trp.toByteArray();
      Log.check(8, bytes.length != len + 4, "wrong size");
      return bytes;
   }

   @Override
   public void loadData(byte[] data) {
   }
}

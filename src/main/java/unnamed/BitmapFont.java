/*
 * Renders byte strings in a proportional bitmap font whose glyphs sit side by side in one image
 * strip, and also measures, splits and compares such strings. The constructor reads glyph widths
 * from a metrics file and derives each glyph's left edge in the strip as the running sum of the
 * earlier widths. draw shows a glyph by clipping to its cell and drawing the whole strip shifted
 * left by that edge. Each text byte indexes the width table by its unsigned value, and the byte
 * equal to the glyph count acts as the space for wrapping, word starts and trimming. draw also
 * handles wrapping, alignment, scrolling, a caret and endless repetition, and with a null Graphics
 * it only lays text out.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Every glyph in one image, left to right; the image height is the line height.
	 */
	private final Image sheet;

	/**
	 * Left edge of each glyph in the sheet. Its length is the glyph count, which is also the byte
	 * value treated as a space.
	 */
	private short[] glyphOffsets;
	/**
	 * Indexed by unsigned byte. It has 256 entries, so no byte overruns it even when the space
	 * slot is 255. Entries past the space stay 0.
	 */
	private short[] glyphWidths;
	/**
	 * Gap that draw adds after every glyph and that measure adds only between glyphs.
	 */
	public final short charSpacing;

	public final int lineHeight;

	/**
	 * Inclusive ranges used by foldCase; entry i here and in foldEnds bound one range.
	 */
	private final int[] foldStarts;
	private final int[] foldEnds;
	/**
	 * Length-prefixed byte sequences read last from the metrics file.
	 */
	private final byte[][] ligatures;

	public final String fontName;

	/**
	 * Loads root/name.png as the sheet and root/name.nmf as the metrics. Any failure, checked or
	 * not, leaves the constructor unchanged through rethrow.
	 */
	public BitmapFont(String root, String name) {
		try {
			this.fontName = name;
			this.sheet = Image.createImage(root + "/" + name + ".png");
			this.lineHeight = this.sheet.getHeight();

			InputStream is = this.getClass().getResourceAsStream(root + "/" + name + ".nmf");
			// The first four bytes give the payload length. The reader is used after the stream is
			// closed, so it holds the whole payload.
			ByteReader reader = new ByteReader(is, ByteReader.readBigEndianInt(is), true);
			is.close();
			// Skips a short and two bytes that the font does not keep.
			reader.readShort();
			reader.readByte();
			reader.readByte();
			int glyphCount = (ByteReader.toUnsigned(reader.readByte()));
			this.glyphOffsets = new short[glyphCount];
			// One extra entry for the space width; the bytes above it have no glyph and width 0
			this.glyphWidths = new short[256];

			// Running sum of widths: widths 3, 5 and 4 give offsets 0, 3 and 8.
			short offset = 0;

			for (int i = 0; i < glyphCount; ++i) {
				this.glyphOffsets[i] = offset;
				this.glyphWidths[i] = reader.readByte();

				offset += this.glyphWidths[i];
			}

			this.charSpacing = reader.readByte();
			// The space width goes in the slot right after the last glyph, which is the byte value
			// that means space.
			this.glyphWidths[glyphCount] = reader.readByte();

			byte foldCount = reader.readByte();
			this.foldStarts = new int[foldCount];
			this.foldEnds = new int[foldCount];

			for (int i = 0; i < foldCount; ++i) {
				this.foldStarts[i] = reader.readByte();
				this.foldEnds[i] = reader.readByte();
			}

			byte ligatureCount = reader.readByte();
			this.ligatures = new byte[ligatureCount][];

			for (int i = 0; i < ligatureCount; ++i) {
				byte len = reader.readByte();
				this.ligatures[i] = new byte[len];

				for (int j = 0; j < len; ++j) {
					this.ligatures[i][j] = reader.readByte();
				}
			}

			reader.release();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Shortcut for plain text with no caret and no repetition. The area height is passed as 0, so
	 * no line is clipped vertically.
	 */
	public final int drawText(int x, int y, int area_width, int area_height, int area_max_width, byte align,
			int scroll_start, int scroll_current, byte[] text, Graphics g) {
		return this.draw(x, y, area_width, 0, area_max_width, align, scroll_start, scroll_current, 0, false, 0, false,
				false, 0, text, false, 0, g);
	}

	/**
	 * Lays text out in lines and draws it, returning the y just below the last line, so a null
	 * Graphics yields the text's bottom without drawing. area_width 0 means one unwrapped line,
	 * area_height 0 means no vertical limit, and area_max_width bounds the visible width for glyph
	 * clipping. cursor is a byte index; with cursor_highlight set, a caret line is drawn there in
	 * cursor_color, after the glyph when cursor_back is set.
	 */
	public final int draw(int x, int y, int area_width, int area_height, int area_max_width, byte align,
			int scroll_start, int scroll_current, int cursor, boolean cursor_highlight, int cursor_color,
			boolean cursor_back, boolean loops, int loop_frames, byte[] text, boolean unused_flag, int loop_opt, Graphics g) {
		// Saved clip, restored at the end
		int clip_x = 0;
		int clip_y = 0;
		int clip_w = 0;
		int clip_h =0;
		if (g != null) {
			clip_x = g.getClipX();
			clip_y = g.getClipY();
			clip_w = g.getClipWidth();
			clip_h = g.getClipHeight();	
		}

		// Drawing position, shifted by the scrolling
		int word_offset = x - scroll_current;
		int offset_y = y - scroll_start;

		int total_offset = 0;
		int pos = 0;
		int len = text.length;
		int graphics_color = 0;
		boolean next = true;
		
		if (g != null) {
			graphics_color = g.getColor();
		}

		while (next) {
			// Taking care of word wrapping
			int end = 0;
			// forced_break holds the index of a break marker found in this line; space holds the
			// index of the last space byte in it.
			int forced_break = -1;
			int start = pos;
			int space = -1;

			if (area_width != 0) {
				// Finding where the line ends
				end = start;
				short marker_count = 0;

				// Adds each glyph plus one spacing until the line reaches area_width less one
				// spacing or the text ends.
				while (total_offset < area_width - this.charSpacing && end < len) {
					if (text[end] == 24) {
						// A marker byte directly after another is stepped over without adding
						// width, and the count starts again.
						if (marker_count > 0 && text[end - 1] == 24) {
							end++;
							marker_count = 0;
							continue;
						}

						++marker_count;
						// Forced line break
						if (end + 1 < len && text[end + 1] == 55) {
							// Both marker bytes are consumed, so the next line starts after them;
							// drawing of this line stops at forced_break.
							forced_break = end;
							end += 2;
							break;
						}
					}

					int text_unsigned = ByteReader.toUnsigned(text[end]);
					// The last space seen is kept as the wrap point.
					if (text_unsigned == this.glyphOffsets.length) {
						space = end;
					}

					total_offset += this.glyphWidths[text_unsigned] + this.charSpacing;
					++end;
				}

				// Line too long: step back to the last space, or by one character
				if (total_offset >= area_width - this.charSpacing && start + 1 != end && forced_break < 0) {
					// This branch runs only for an overflowing line of more than one glyph with no
					// forced break, so every line keeps at least one glyph and pos always
					// advances. Example with limit 39, glyphs of width 10, space of width 5 and
					// spacing 1, on "ab cd": the scan stops at 39 after c. Backing up removes c
					// and the space, leaving "ab" at 22.
					if (space > -1) {
						while (end > space) {
							--end;
							total_offset -= this.glyphWidths[ByteReader.toUnsigned(text[end])] + this.charSpacing;
						}
					} else {
						// Without a space, only the last glyph moves to the next line.
						--end;
						total_offset -= this.glyphWidths[ByteReader.toUnsigned(text[end])] + this.charSpacing;
					}
				}

				// Alignment
				if (align == 1) {
					word_offset += (area_width - total_offset) / 2;
				} else if (align == 2) {
					word_offset += area_width - total_offset;
				}
			} else {
				// With no wrap width, the whole text is one line.
				end = len;
			}

			// Lines wholly above y, or at or below y + area_height, are not drawn but still move
			// offset_y down.
			if (area_height == 0 || offset_y + this.lineHeight > y && offset_y < y + area_height) {
				int clip_real_y = offset_y;
				if (offset_y < y) {
					clip_real_y = y;
				}

				// Visible height of the line, trimmed to the area bottom and then to the bottom of
				// the saved clip.
				int achieved_delta = this.lineHeight;
				if (area_height != 0 && offset_y + this.lineHeight > y + area_height) {
					achieved_delta = y + area_height - clip_real_y;
				}

				if (clip_real_y + achieved_delta > clip_y + clip_h) {
					achieved_delta = clip_y + clip_h - clip_real_y;
				}

				// Draw the characters of this line
				while (pos < end && (forced_break <= -1 || pos != forced_break)) {
					// Rendering character
					int char_index = ByteReader.toUnsigned(text[pos]);
					short char_width = this.glyphWidths[char_index];
					// A glyph is drawn only if part of it lies within x to x + area_max_width.
					// Only bytes below the glyph count are drawn; the space and higher bytes just
					// advance.
					if (word_offset + char_width > x && word_offset < x + area_max_width
							&& char_index < this.glyphOffsets.length) {
						int clip_real_x;
						int achieved_width;
						// Cuts the clip at the left edge: a glyph 6 wide at x - 2 shows 4 columns
						// starting at x. The else branch cuts at the right edge instead.
						if (word_offset < x) {
							clip_real_x = x;
							achieved_width = word_offset + char_width - x;
						} else {
							clip_real_x = word_offset;
							achieved_width = char_width;

							if (word_offset + char_width > x + area_max_width) {
								achieved_width = x + area_max_width - word_offset;
							}
						}

						if (g != null) {
							g.setClip(clip_real_x, clip_real_y, achieved_width, achieved_delta);
							// Drawing the sheet at word_offset minus the glyph's edge puts that
							// glyph's slice at word_offset. With edge 8 and word_offset 30, the
							// sheet starts at 22, and the clip keeps only that glyph.
							g.drawImage(this.sheet, word_offset - this.glyphOffsets[char_index], offset_y, Graphics.TOP | Graphics.LEFT);
						}
					}

					// Draw cursor
					if (cursor == pos && cursor_highlight && g != null) {
						// The caret clip spans the area height when one is given, otherwise the
						// visible line height.
						if (area_height != 0) {
							g.setClip(word_offset, clip_real_y, area_max_width, area_height);
						} else {
							g.setClip(word_offset, clip_real_y, area_max_width, achieved_delta);
						}

						g.setColor(cursor_color);
						int cursor_x = word_offset;
						// The caret sits at the glyph's right edge instead of its left.
						if (cursor_back) {
							cursor_x = word_offset + char_width;
						}

						g.drawLine(cursor_x, offset_y, cursor_x, offset_y + this.lineHeight);
					}

					// A spacing follows every glyph, including the last one on the line.
					word_offset += char_width + this.charSpacing;
					++pos;
				}

				// Repeat the text until the area is filled
				if (area_width == 0 && area_height == 0 && !cursor_highlight && loops) {
					while (word_offset < x + area_max_width) {
						// After the last byte, a gap of loop_frames spacings is left and reading
						// restarts at the first byte, until the visible width is filled.
						if (pos == len) {
							word_offset += loop_frames * this.charSpacing;
							pos = 0;
						}

						int text_unsigned = ByteReader.toUnsigned(text[pos]);
						short char_width = this.glyphWidths[text_unsigned];
						if (word_offset + char_width > x && word_offset < x + area_max_width && text_unsigned < this.glyphOffsets.length) {
							int clip_real_x;
							int achieved_width;
							if (word_offset < x) {
								clip_real_x = x;
								achieved_width = word_offset + char_width - x;
							} else {
								clip_real_x = word_offset;
								achieved_width = char_width;

								if (word_offset + char_width > x + area_max_width) {
									achieved_width = x + area_max_width - word_offset;
								}
							}

							if (g != null) {
								g.setClip(clip_real_x, clip_real_y, achieved_width, achieved_delta);
								g.drawImage(this.sheet, word_offset - this.glyphOffsets[text_unsigned], offset_y, Graphics.TOP | Graphics.LEFT);
							}
						}

						word_offset += char_width + this.charSpacing;
						++pos;
					}
				}
			}

			// After a forced break, end already lies past the marker pair, so the next line starts
			// after it.
			pos = end;

			// Skip the space the line was broken at
			if (space > -1 && forced_break < 0) {
				++pos;
			}

			if (pos < len) {
				// The next line starts one line lower, at the scrolled left edge.
				offset_y += this.lineHeight;
				word_offset = x - scroll_current;
				total_offset = 0;
			} else {
				next = false;
			}
		}

		// A caret at len goes after the last glyph, where word_offset stopped.
		if (len == cursor && cursor_highlight && g != null) {
			int clip_real_y = offset_y;
			if (offset_y < y) {
				clip_real_y = y;
			}

			int achieved_delta = this.lineHeight;
			if (0 != area_height && offset_y + this.lineHeight > y + area_height) {
				achieved_delta = y + area_height - clip_real_y;
			}

			if (clip_real_y + achieved_delta > clip_y + clip_h) {
				achieved_delta = clip_y + clip_h - clip_real_y; 
			}
			if (area_height != 0) {
				g.setClip(word_offset, offset_y, area_max_width, area_height);
			} else {
				g.setClip(word_offset, offset_y, area_max_width, achieved_delta);
			}

			g.setColor(cursor_color);
			g.drawLine(word_offset, offset_y, word_offset, offset_y + this.lineHeight);
		}

		if (g != null) {
			// Restores the caller's clip and color, changed above for each glyph and the caret.
			g.setClip(clip_x, clip_y, clip_w, clip_h);
			g.setColor(graphics_color);
		}

		// For a single line this is y - scroll_start + lineHeight.
		return offset_y + this.lineHeight;
	}

	/**
	 * Returns the index of each non-space byte that opens the text or follows a space: a, space,
	 * space, b gives 0 and 3.
	 */
	public final short[] findWordStarts(byte[] text) {
		Vector starts = new Vector();
		int char_index = -1;

		for (int i = 0; i < text.length; ++i) {
			int unsigned_byte = ByteReader.toUnsigned(text[i]);
			if (unsigned_byte != this.glyphOffsets.length
					&& (i == 0 || char_index == this.glyphOffsets.length)) {
				starts.addElement(new Short((short) i));
			}

			char_index = unsigned_byte;
		}

		// The collected Short values are copied into a short array in order.
		short[] ret = new short[starts.size()];
		Enumeration enumeration = starts.elements();
		int i = 0;

		while (enumeration.hasMoreElements()) {
			Short val = (Short) enumeration.nextElement();
			ret[i] = val;
			i++;
		}

		return ret;
	}

	/**
	 * Compares text with the start of needle after case folding. Returns 0 when the whole of text
	 * matches a prefix of needle, with repeated trailing spaces trimmed. Returns 1 when needle's
	 * first differing byte folds higher. Returns -1 when it folds lower, when needle runs out
	 * first, or when text is empty. Needle bytes below 32 met before any match are skipped.
	 */
	public final int compareText(byte[] text, byte[] needle) {
		boolean is_found = false;
		int char_index = 0;
		boolean is_greater = false;
		int text_len = text.length - 1;
		int len;
		
		len = text.length;
		if (len == 0) {
			return -1;
		}

		// Repeated trailing spaces are not counted
		while (text_len > 0 && ByteReader.toUnsigned(text[text_len]) == this.glyphOffsets.length && text[text_len] == text[text_len - 1]) {
			// Each trailing space that repeats the byte before it is dropped, so "a" followed by
			// two spaces counts as length 2.
			--len;
			--text_len;
		}

		for (int i = 0; i < needle.length; ++i) {
			int needle_char = ByteReader.toUnsigned(needle[i]);
			if (this.foldCase(needle_char) == this.foldCase(ByteReader.toUnsigned(text[char_index]))) {
				++char_index;
			} else {
				if (needle_char >= 32 || char_index > 0) {
					if (this.foldCase(needle_char) > this.foldCase(ByteReader.toUnsigned(text[char_index]))) {
						is_greater = true;
					}

					break;
				}
			}

			// Reaching len means every counted text byte matched.
			if (char_index == len) {
				is_found = true;
				break;
			}
		}

		if (is_found) {
			return 0;
		}
		if (is_greater) {
			return 1;
		}
		return -1;
	}

	/**
	 * Moves a byte inside a fold range up by the range's length: with the range 10 to 12, 10
	 * becomes 13 and 12 becomes 15. The first matching range wins, and bytes outside every range
	 * are unchanged.
	 */
	private int foldCase(int c) {
		int len = this.foldStarts.length;

		for (int i = 0; i < len; i++) {
			if (c >= this.foldStarts[i] && c <= this.foldEnds[i]) {
				return c + this.foldEnds[i] - this.foldStarts[i] + 1;
			}
		}

		return c;
	}

	public final int getCharWidth(byte c) {
		// Bytes above the space value give 0.
		return this.glyphWidths[ByteReader.toUnsigned(c)];
	}

	/**
	 * Null or empty text gives 0. Otherwise it sums widths with one spacing between glyphs and
	 * none after the last: widths 3 and 5 with spacing 1 give 9.
	 */
	public final int measure(byte[] text) {
		if (text == null) {
			return 0;
		}

		if (text.length < 1) {
			return 0;
		}

		int size = this.glyphWidths[ByteReader.toUnsigned(text[0])];
		for (int i = 1; i < text.length; i++) {
			size += this.charSpacing + this.glyphWidths[ByteReader.toUnsigned(text[i])];
		}

		return size;
	}

	public final byte getGlyphCount() {
		// The count is cast to byte, so counts over 127 read as negative.
		return ((byte) this.glyphOffsets.length);
	}

	/**
	 * The cast to a type parameter is erased, so the original throwable, checked or not,
	 * propagates unchanged. The return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Holds a compact animated sprite: readHeader unpacks cell lists (each cell a packed image page,
 * frame, transform and offset), part lists (timed sequences of cell lists with shifts) and image
 * names, and read() then splices extra callback-drawn cells into the cell lists. decodeCell writes
 * its result into the shared page, frame, transform and offset fields, which draw and cellRect
 * read right after, so these calls must not interleave. Images come either with the constructor or
 * one by one through setImage; ready turns true once the images are supplied or every named slot
 * is filled, and only then are the width and bounds caches allocated. drawPart and getBounds go
 * from a part entry to its cell list and through decodeCell to the images or the ResourceMap
 * callback.
 */
package com.tordetix.sprite;

import com.tordetix.engine.AppConfig;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.Decompressor;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.GeoMath;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.ui.Graphics;

public class Sprite {
	/**
	 * Shared by every sprite: draw and drawPart scale offsets and frame sizes by this percentage
	 * with integer division, so 150 turns an offset of -7 into -10.
	 */
	public static int scalePercent = 100;

	/**
	 * Packed cells of all cell lists back to back; list i spans cellStart[i] up to cellStart[i]
	 * plus cellCount[i], the count read unsigned.
	 */
	private int[] cells;

	/**
	 * Second word per cell, present only for formats 2 and 3, holding the Y offset and, in format
	 * 3, the low two bits of the X offset.
	 */
	private short[] cellAux;

	/**
	 * Part entries: bits 24 to 31 cell list index, 14 to 23 signed X shift, 4 to 13 signed Y
	 * shift, 0 to 3 duration.
	 */
	private int[] partPacked;

	/**
	 * Format 3 only: one byte per part entry, ORed into the cell list index above bit 8.
	 */
	private byte[] partHigh;

	private String[] names;

	private boolean ready;

	/**
	 * Per part cache of getWidth, where -1 means not yet computed.
	 */
	private byte[] widths;

	private FrameSprite[] images;

	private byte format;

	public int paletteSize;

	/**
	 * Frame value marking a cell with no image, handled by the callback: the largest value the
	 * frame field holds, 4095 in format 3 and 255 otherwise.
	 */
	private int specialIndex;

	public byte[] palette;

	public String name;

	private short[] cellStart;

	private short[] partStart;

	private byte[] cellCount;

	private byte[] partCount;

	private ResourceMap callback;

	private Chunk[] chunks;

	public boolean loaded;

	/**
	 * Output of decodeCell, overwritten on each call.
	 */
	private int page;

	private int frame;

	private int transform;

	private int offsetX;

	private int offsetY;

	/**
	 * Per part bounds from getBounds, read back only while no callback is set.
	 */
	private int[][] boundsCache = null;

	private boolean flipped = false;

	/**
	 * Constructor
	 */
	public Sprite(byte[] bytes) {
		this(bytes, true);
	}

	/**
	 * Constructor
	 */
	private Sprite(byte[] bytes, boolean isExternal) {
		// Any parse failure is swallowed, leaving a partly filled object; this constructor never
		// throws.
		try {
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
			readHeader(dataInputStream);
			// The private path leaves setup to the public constructor, which calls it after
			// storing the images.
			if (isExternal) {
				setup();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Constructor
	 */
	public Sprite(FrameSprite[] image, byte[] bytes) {
		this(bytes, false);
		this.images = image;
		setup();
	}

	public static Sprite load(String name, byte[] data) throws IOException {
		Sprite sprite;
		// Container layout: a string, an int, then a short entry count and that many entries of
		// string, byte, int length and body; a count below 2 makes the images array size negative
		// and throws.
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		ByteStreams.readModifiedUtf(dataInputStream);
		dataInputStream.readInt();
		byte[] tmp2 = null, tmp3 = null;
		int count = dataInputStream.readShort();
		FrameSprite[] images = new FrameSprite[count - 2];
		// entry 0 is merged in by read(), entry 1 is the sprite data, the rest are images
		for(int i = 0; i < count; i++) {
			ByteStreams.readModifiedUtf(dataInputStream);
			dataInputStream.readByte();
			int size = dataInputStream.readInt();
			byte[] tmp = new byte[size];
			dataInputStream.readFully(tmp);
			if(i == 1) {
				tmp3 = tmp;
			} else if(i > 1) {
				images[i - 2] = new FrameSprite(tmp);
			} else if(i == 0) {
				tmp2 = tmp;
			}
		}
		// compressedSprites decides whether entries 0 and 1 go through Decompressor.
		if(AppConfig.compressedSprites) {
			// Entry 1 must go to the constructor first, because read() merges entry 0 into the
			// cell lists the constructor parsed.
			sprite = new Sprite(images, Decompressor.decompress(tmp3));
			sprite.read(name, Decompressor.decompress(tmp2));
		} else {
			sprite = new Sprite(images, tmp3);
			sprite.read(name, tmp2);
		}
		return sprite;
	}

	/**
	 * Inserts the given packed cells into the existing cell lists; every list grows by s entries.
	 */
	private void mergeCells(int s, int[] index, int[] num, int[] ids, int[] values) {
		int[] n = new int[cells.length + index.length];
		short[] aux = null;
		if (format >= 2) {
			aux = new short[n.length];
		}
		// i walks old cells, m new entries, o the current list and p how many new entries have
		// gone into list o; j is the output slot.
		int i = 0;
		int m = 0;
		int o = 0;
		int p = 0;
		int total = n.length;
		int end = cells.length;
		int count = index.length;
		int j = 0;
		// Example: lists [A,B] and [C], s 1, new X for list 0 at position 1 and Y for list 1 at
		// position 0 give A,X,B,Y,C, then starts 0 and 3 and counts 3 and 2.
		while (j < total) {
			boolean steal;
			if (i >= end) {
				steal = false;
			} else if (m >= count) {
				steal = true;
			} else if (index[m] > o) {
				steal = true;
			} else if (index[m] < o) {
				steal = false;
			} else if (i - cellStart[o] + p < num[m]) {
				steal = true;
			} else {
				steal = false;
				p++;
			}
			if (steal) {
				// List o is used up or empty: move to the next list without filling slot j.
				if (i >= cellStart[o] + cellCount[o]) {
					p = 0;
					o++;
					continue;
				}
				n[j] = cells[i];
				if (format >= 2) {
					aux[j] = cellAux[i];
				}
				i++;
				if (i >= cellStart[o] + cellCount[o]) {
					p = 0;
					o++;
				}
			} else {
				n[j] = ids[m];
				if (format >= 2) {
					aux[j] = (short) values[m];
				}
				m++;
			}
			j++;
		}
		cells = n;
		if (format >= 2) {
			cellAux = aux;
		}
		// Starts shift by s for each earlier list, which relies on every list receiving exactly s
		// new entries.
		int l = cellStart.length;
		for (int i1 = 0; i1 < l; i1++) {
			cellStart[i1] = (short) (cellStart[i1] + (i1) * s);
			cellCount[i1] = (byte) (cellCount[i1] + s);
		}
	}

	private void readHeader(DataInputStream ds) throws IOException {
		int total = 0;
		int count = 0;
		short sword = ds.readShort();
		// The top two bits give the format, 0 to 3; the value masked by 16383 gives the number of
		// cell lists.
		format = (byte) (sword >> 14 & 3);
		if (format == 3) {
			specialIndex = 4095;
		} else {
			specialIndex = 255;
		}
		cellStart = new short[sword & 16383];
		cellCount = new byte[cellStart.length];
		int[][] acells = new int[cellStart.length][];
		short[][] saux = null;
		if (format == 2 || format == 3) {
			saux = new short[cellStart.length][];
		}
		for (int i = 0; i < cellStart.length; i++) {
			cellStart[i] = (short) total;
			// Counts are stored as bytes and always read unsigned, so a list holds up to 255
			// cells.
			cellCount[i] = ds.readByte();
			acells[i] = new int[cellCount[i] & 0xff];
			if (format == 2 || format == 3) {
				saux[i] = new short[cellCount[i] & 0xff];
			}
			for (int j = 0; j < (cellCount[i] & 0xff); j++) {
				acells[i][j] = ds.readInt();
				if (format == 2 || format == 3) {
					saux[i][j] = ds.readShort();
				}
			}
			total += (cellCount[i] & 0xff);
		}
		// Lists are read separately, then copied into one flat array at their running offsets.
		cells = new int[total];
		for (int i = 0; i < cellStart.length; i++) {
			System.arraycopy(acells[i], 0, cells, cellStart[i], cellCount[i] & 0xff);
		}
		if (format == 2 || format == 3) {
			cellAux = new short[total];
			for (int i = 0; i < cellStart.length; i++) {
				System.arraycopy(saux[i], 0, cellAux, cellStart[i], cellCount[i] & 0xff);
			}
		}
		// Part lists follow, counted by an unsigned byte; in format 3 each entry's high byte comes
		// before its int.
		partStart = new short[ds.readByte() & 0xff];
		partCount = new byte[partStart.length];
		acells = new int[partStart.length][];
		byte[][] bight = null;
		if (format == 3) {
			bight = new byte[partStart.length][];
		}
		total = 0;
		for (int k = 0; k < partStart.length; k++) {
			partStart[k] = (short) total;
			partCount[k] = ds.readByte();
			acells[k] = new int[partCount[k] & 0xff];
			if (format == 3) {
				bight[k] = new byte[partCount[k] & 0xff];
			}
			for (int l = 0; l < (partCount[k] & 0xff); l++) {
				if (format == 3) {
					bight[k][l] = ds.readByte();
				}
				acells[k][l] = ds.readInt();
			}
			total += (partCount[k] & 0xff);
		}
		partPacked = new int[total];
		for (int j1 = 0; j1 < partStart.length; j1++) {
			System.arraycopy(acells[j1], 0, partPacked, partStart[j1], partCount[j1] & 0xff);
		}
		if (format == 3) {
			partHigh = new byte[total];
			for (int k1 = 0; k1 < partStart.length; k1++) {
				System.arraycopy(bight[k1], 0, partHigh, partStart[k1], partCount[k1] & 0xff);
			}
		}
		count = ds.readByte() & 0xff;
		names = new String[count];
		// Names share indexes with images, and cells address images by page.
		for (int l1 = 0; l1 < count; l1++) {
			names[l1] = ByteStreams.readModifiedUtf(ds);
		}
		int j2 = 0;
		// The chunk section is optional: when the stream ends here, no chunks are read.
		try {
			j2 = ds.readByte() & 0xff;
		} catch (IOException ex) {
		}
		Vector<Chunk> vector = new Vector<Chunk>();
		for (int k2 = 0; k2 < j2; k2++) {
			Chunk c;
			char chars[] = new char[4];
			// Each chunk is a four-byte tag, each byte taken as one char, an unsigned short length
			// and its body; unknown tags are read past and dropped.
			for (int l2 = 0; l2 < 4; l2++) {
				chars[l2] = (char) (ds.readByte() & 0xff);
			}
			String name = new String(chars);
			int size = ds.readShort() & 0xffff;
			byte[] data = new byte[size];
			ds.readFully(data);
			if ("EDGE".equals(name))
				c = new EdgeChunk();
			else if ("HEAD".equals(name)) {
				c = new HeaderChunk();
			} else if (! "CACT".equals(name)) {
				continue;
			} else {
				c = new CactChunk();
			}
			// A chunk that fails to parse aborts the whole header, wrapped as an IOException.
			try {
				c.parse(data);
				vector.addElement(c);
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
		}
		chunks = new Chunk[vector.size()];
		vector.copyInto(chunks);
	}

	private void initCaches() {
		// Allocates the per part caches once; later calls find widths set and do nothing.
		if (widths == null) {
			int count = getFrameCount();
			boundsCache = new int[count][];
			widths = new byte[count];
			for (int i = 0; i < count; i++) {
				widths[i] = -1;
			}
		}
	}

	private void setup() {
		// Without supplied images an empty slot per name is made and the sprite waits for
		// setImage; with them it is ready at once.
		if (images == null) {
			images = new FrameSprite[names.length];
		} else {
			ready = true;
		}
		if (ready) {
			initCaches();
		}
	}

	private int[] cellRect(int i) {
		short s = cellStart[i];
		int j = cellCount[i] & 0xff;
		int[] rc = { 0, 0, 0, 0 };
		int l = s + j;
		int k;
		int[] singleRect = new int[4];
		// Unions the rectangles of every cell in list i at their offsets; callback cells get
		// theirs from the callback starting at zeros, then shifted, and are skipped without a
		// callback.
		for (int cell = s; cell < l; cell++) {
			decodeCell(cell);
			if (frame == specialIndex) {
				if (callback != null) {
					// The mode packs transform above the three page bits; for cells added by
					// read() this rebuilds the palette position, e.g. position 11 gives page 3,
					// transform 1, mode 11.
					j = transform << 3 | page;
					singleRect[0] = 0;
					singleRect[1] = 0;
					singleRect[2] = 0;
					singleRect[3] = 0;
					callback.update(i, j, singleRect);
					singleRect[0] += offsetX;
					singleRect[1] += offsetY;
					GeoMath.unionRect(rc, singleRect);
				}
				continue;
			}
			j = images[page].getFrameWidth(frame);
			k = images[page].getFrameHeight(frame);
			// Transforms 0 to 3 keep the frame's width in slot 2 and height in slot 3; 4 to 7
			// exchange them.
			if (transform < 4) {
				int last = j;
				j = k;
				k = last;
			}
			singleRect[0] = offsetX;
			singleRect[1] = offsetY;
			singleRect[2] = k;
			singleRect[3] = j;
			GeoMath.unionRect(rc, singleRect);
		}
		return rc;
	}

	/**
	 * Unpacks cell i into the page, frame, transform and offset fields.
	 */
	private void decodeCell(int i) {
		int j = cells[i];
		switch (format) {
		// Format 3: page bits 27 to 31, frame 15 to 26, transform 12 to 14; X takes its upper 12
		// bits from the cell and low 2 from the top of cellAux, Y is cellAux's low 14 bits, both
		// signed.
		case 3:
			int k = cellAux[i] & 0xffff;
			page = j >> 27 & 0x1f;
			frame = j >> 15 & 4095;
			transform = j >> 12 & 7;
			offsetX = (j & 4095) << 2 | k >> 14;
			// Sign extension by hand: a 14-bit value above 8191 is negative, e.g. 16380 becomes
			// -4.
			if (offsetX > 8191) {
				offsetX -= 16384;
			}
			offsetY = k & 16383;
			if (offsetY > 8191) {
				offsetY -= 16384;
			}
			break;

		// Format 2: X is the low 16 bits of the cell and Y all of cellAux, both signed.
		case 2:
			k = cellAux[i] & 0xffff;
			page = j >> 27 & 0x1f;
			frame = j >> 19 & 0xff;
			transform = j >> 16 & 7;
			offsetX = j & 0xffff;
			if (offsetX > 32767) {
				offsetX -= 65536;
			}
			offsetY = k;
			if (offsetY > 32767) {
				offsetY -= 65536;
			}
			break;

		// Format 0: three page bits, X in bits 9 to 17 and Y in bits 0 to 8, each 9-bit signed.
		case 0:
			page = j >> 29 & 7;
			frame = j >> 21 & 0xff;
			transform = j >> 18 & 7;
			offsetX = j >> 9 & 0x1ff;
			if (offsetX > 255)
				offsetX -= 512;
			offsetY = j & 0x1ff;
			if (offsetY > 255) {
				offsetY -= 512;
			}
			break;

		// Format 1: X and Y are signed bytes, e.g. 0xF0 gives -16.
		case 1:
			page = j >> 27 & 0x1f;
			frame = j >> 19 & 0xff;
			transform = j >> 16 & 7;
			offsetX = j >> 8 & 0xff;
			if (offsetX > 127) {
				offsetX -= 256;
			}
			offsetY = j & 0xff;
			if (offsetY > 127) {
				offsetY -= 256;
			}
			break;
		}
	}

	public FrameSprite getImage(int i) {
		return images[i];
	}

	public Chunk findChunk(String s) {
		// First chunk whose name matches wins; null when none does.
		for (int i = 0; i < chunks.length; i++) {
			if (chunks[i].getName().equals(s)) {
				return chunks[i];
			}
		}
		return null;
	}

	public void setCallback(ResourceMap r) {
		callback = r;
	}

	public void setImage(String s, FrameSprite image) {
		// Fills every still-empty slot named s, never replacing a filled one; ready stays true
		// only if no other slot is empty, and then the caches are allocated.
		ready = true;
		for (int i = 0; i < names.length; i++) {
			if (images[i] != null)
				continue;
			if (s.equals(names[i])) {
				images[i] = image;
				continue;
			}
			ready = false;
		}

		if (ready) {
			initCaches();
		}
	}

	public void draw(Graphics g, int i, int j, int k) {
		// Draws cell list i with its origin at (j, k).
		short s = cellStart[i];
		int l = s + (cellCount[i] & 0xff);
		for (int cell = s; cell < l; cell++) {
			decodeCell(cell);
			int baseTransform = transform;
			// Flipping mirrors the X offset and maps the transform through DrawHelper; the
			// callback still gets the unflipped transform in its mode, together with the flag.
			if (flipped) {
				offsetX = -offsetX;
				transform = DrawHelper.mapDirection(transform);
			}
			if (frame == specialIndex) {
				if (callback != null) {
					int mode = baseTransform << 3 | page;
					callback.draw(g, i, mode, j + (offsetX * scalePercent / 100), k + (offsetY * scalePercent / 100), flipped);
				}
				continue;
			}
			// At 100 percent the frame is drawn unscaled; otherwise its size gets the same axis
			// exchange as in cellRect and is scaled.
			if (scalePercent == 100) {
				images[page].paintFrameAligned(g, frame, j + offsetX, k + offsetY, transform, flipped);
				continue;
			}
			int width = images[page].getFrameWidth(frame);
			int height = images[page].getFrameHeight(frame);
			if (transform < 4) {
				int tmp = width;
				width = height;
				height = tmp;
			}
			width = width * scalePercent / 100;
			height = height * scalePercent / 100;

			images[page].paintFrameFull(g, frame, j + offsetX * scalePercent / 100, k + offsetY * scalePercent / 100, height, width, transform,
					(flipped ? (8 | 16) : 4 | 16));
		}

	}

	public void drawPart(Graphics g, int i, int j, int k, int l) {
		short s = partStart[i];
		int end = s + (partCount[i] & 0xff);
		// Entries play in turn, each for the count in its low four bits; the one whose window
		// holds time j is drawn, e.g. durations 3 and 2 put j 4 in the second, and j of 5 or more
		// draws nothing.
		int elapsed = 0;
		for (int index = s; index < end; index++) {
			int packed = partPacked[index];
			int frames = packed & 0xf;
			if (j < elapsed || j >= elapsed + frames) {
				elapsed += frames;
				continue;
			}
			int cellIndex = packed >> 24 & 0xff;
			if (format == 3) {
				cellIndex |= partHigh[index] << 8;
			}
			int dx = packed >> 14 & 0x3ff;
			if (dx > 511) {
				dx -= 1024;
			}
			int dy = packed >> 4 & 0x3ff;
			if (dy > 511) {
				dy -= 1024;
			}
			// The entry's shift is scaled here and mirrored when flipped; draw then scales the
			// cell's own offsets.
			if (scalePercent != 100) {
				dx = dx * scalePercent / 100;
				dy = dy * scalePercent / 100;
			}
			draw(g, cellIndex, (flipped ? -dx : dx) + k, dy + l);
			break;
		}

	}

	public void setFlipped(boolean flag) {
		flipped = flag;
	}

	public int[] fillBounds(int[] target, int i) {
		// Copies into target, since getBounds returns its cached array.
		System.arraycopy(getBounds(i), 0, target, 0, 4);
		return target;
	}

	public String[] getMissingNames() {
		// Names of slots still empty, in slot order, ready to be supplied through setImage.
		Vector<String> vector = new Vector<String>();
		for (int i = 0; i < names.length; i++) {
			if (images[i] == null) {
				vector.addElement(names[i]);
			}
		}

		String[] s = new String[vector.size()];
		vector.copyInto(s);
		return s;
	}

	/**
	 * Sum of the low four bits of all entries of part i, cached in a byte.
	 */
	public int getWidth(int i) {
		// The result is the total duration that drawPart's time argument spans; widths exists only
		// after the sprite is ready.
		byte j = widths[i];
		if (j == -1) {
			j = 0;
			short s = partStart[i];
			int l = partCount[i] & 0xff;
			int c = s + l;
			for (int i1 = s; i1 < c; i1++) {
				j += partPacked[i1] & 0xf;
			}

			widths[i] = j;
		}
		return j;
	}

	public String[] getNames() {
		return names;
	}

	public void read(String name, byte[] data) throws IOException {
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		// First byte: top two bits choose byte or short offsets in this block, low six bits give
		// the palette size, at most 63.
		paletteSize = dataInputStream.readByte() & 255;
		// This local shadows the field; the switch below uses this.format, the sprite's cell
		// layout.
		int format = paletteSize >> 6 & 3;
		paletteSize = paletteSize & 0x3f;
		palette = new byte[paletteSize];
		// Each of rowCount rows holds paletteSize entries of palette key, X and Y offsets and
		// target position; row i feeds cell list i.
		short rowCount = dataInputStream.readShort();
		int total = paletteSize * rowCount;
		int[] index = new int[total];
		int[] nums = new int[total];
		int[] ids = new int[total];
		int[] sheets = new int[total];
		int m = 0;
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < paletteSize; j++) {
				int k = dataInputStream.readByte() & 0xff;
				int l,x;
				if (format == 0) {
					l  = (int)dataInputStream.readByte();
					x = (int)dataInputStream.readByte();
				} else {
					l  = (int)dataInputStream.readShort();
					x = (int)dataInputStream.readShort();
				}
				int values = dataInputStream.readByte() & 0xff;
				// Only row 0 builds the palette; keys are then looked up in it, and an unlisted
				// key yields -1.
				if (i == 0) {
					palette[j] = (byte) k;
				}
				k = paletteIndex(k);
				// pack into the cell layout of the sprite's format
				switch (this.format) {
				case 0:
					// Frame is specialIndex, so every merged cell is drawn by the callback; page
					// takes the low three bits of the palette position and transform the next
					// three.
					l = (k & 7) << 29 | specialIndex << 21 | (k >> 3 & 7) << 18 | (l & 0x1ff) << 9 | x & 0x1ff;
					x = 0;
					break;

				case 1:
					l = (k & 7) << 27 | specialIndex << 19 | (k >> 3 & 7) << 16 | l << 8 & 0xff00 | x & 0xff;
					x = 0;
					break;

				case 2:
					l = (k & 7) << 27 | specialIndex << 19 | (k >> 3 & 7) << 16 | l & 0xffff;
					break;

				case 3:
					// Format 3 splits X: its low two bits go above Y's 14 bits in the aux word and
					// the rest into the cell, matching decodeCell.
					x = x & 0x3fff | (l & 3) << 14;
					l = (k & 7) << 27 | specialIndex << 15 | (k >> 3 & 7) << 12 | (l & 0x3fff) >> 2;
					break;
				}
				index[m] = i;
				nums[m] = values;
				ids[m] = l;
				sheets[m] = x;
				m++;
			}

		}

		mergeCells(paletteSize, index, nums, ids, sheets);
		// loaded and name are set only after the merge succeeds.
		loaded = true;
		this.name = name;
	}

	public int getPartCount(int i) {
		return partCount[i] & 0xff;
	}

	public boolean isReady() {
		return ready;
	}

	public int getFrameCount() {
		return partStart.length;
	}

	public int[] getBounds(int i) {
		// With a callback set the cache is bypassed but still overwritten; the cached array itself
		// is returned, so changing it changes later results.
		if ((boundsCache[i] != null) && (callback == null)) {
			return boundsCache[i];
		}
		short s = partStart[i];
		int j = partCount[i] & 0xff;
		int bounds[] = { 0, 0, 0, 0 };
		int l = s + j;
		// Each entry's cell list rectangle is shifted by the entry's X and Y; unlike drawPart the
		// shift is neither scaled nor mirrored.
		for (int i1 = s; i1 < l; i1++) {
			int packed = partPacked[i1];
			int cellIndex = packed >> 24 & 0xff;
			if (format == 3) {
				cellIndex |= partHigh[i1] << 8;
			}
			int cellBounds[] = cellRect(cellIndex);
			int dx = packed >> 14 & 0x3ff;
			if (dx > 511) {
				dx -= 1024;
			}
			int dy = packed >> 4 & 0x3ff;
			if (dy > 511) {
				dy -= 1024;
			}
			cellBounds[0] += dx;
			cellBounds[1] += dy;
			GeoMath.unionRect(bounds, cellBounds);
		}

		boundsCache[i] = bounds;
		return bounds;
	}

	public int paletteIndex(int i) {
		// Linear search comparing palette bytes unsigned; returns -1 when the key is absent.
		for (int j = 0; j < paletteSize; j++) {
			if ((palette[j] & 0xff) == i) {
				return j;
			}
		}

		return -1;
	}

}

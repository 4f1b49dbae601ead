/*
 * Extends the archive with a stage: the constructor reads the header from "0.stg" and builds the
 * shared tile sprite from the nested "npc.anp" archive, while layers (".ldf") and tile maps (".m")
 * are decoded on request. loadTileMap hands this stage to each TileMap, which sizes its grid from
 * tileWidth and tileHeight.
 */
package com.tordetix.tilemap;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.Decompressor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Stage extends Archive {
    /**
     * Maps a tile resource id to its slot in tileSets; replaceTileResource does nothing for an id
     * missing here.
     */
    private Hashtable idToIndex = new Hashtable();
    public int formatVersion;
    public int scale;
    public int tileWidth;
    public int tileHeight;
    public int packageId;
    public String stageName;
    private Sprite[] tileSets;
    private WeightedTileSet[] layerCache;
    private Hashtable cache = new Hashtable();
    public Stage(byte[] data) throws IOException {
	super(data);
	DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(
	    (byte[]) getEntry("0.stg")));
	formatVersion = inputStream.readShort();
	scale = inputStream.readShort();
	tileWidth = inputStream.readShort();
	tileHeight = inputStream.readShort();
	// Masking reads the short as unsigned, so 0xFFFF gives 65535 rather than -1.
	packageId = inputStream.readShort() &0xffff;
	stageName = ByteStreams.readModifiedUtf(inputStream);
	// initialize sprites
	Archive common = new Archive((byte[]) getEntry("npc.anp"));
	int spriteCount = common.entries.size();
	// One entry is "0.ctn", read below, so the rest must be named from 0.pip upward with no gap; a
	// gap makes getEntry return null for that name.
	FrameSprite[] imageData = new FrameSprite[spriteCount-1];
	String nextSprite;
	for (int s = 0; s < spriteCount-1; ++s) {
	    nextSprite = s + ".pip";
	    imageData[s] = new FrameSprite((byte[]) common.getEntry(nextSprite));
	    if (javax.ui.GameView.useGlSurface) {
		imageData[s].compileShaders("map", nextSprite);
	    }
	}
	tileSets = new Sprite[1];
	tileSets[0] = new Sprite(imageData, Decompressor.decompress(
	    (byte[]) common.getEntry("0.ctn")));
    }
    public static byte[][] readBlocks(byte[] data, int entryLength, int byteLength) throws IOException {
	// Splits the decompressed data into entryLength rows of byteLength bytes; readFully throws
	// EOFException if the data runs short.
	ByteArrayInputStream inputStream = new ByteArrayInputStream(Decompressor.decompress(data));
	DataInputStream dataStream = new DataInputStream(inputStream);
	byte[][] entries = new byte[entryLength][];
	for (int v = 0; v < entryLength; v++) {
	    entries[v] = new byte[byteLength];
	    dataStream.readFully(entries[v]);
	}
	return entries;
    }
    public WeightedTileSet loadLayer(int index) throws IOException {
	return new WeightedTileSet((byte[]) getEntry("l" + index + ".ldf"));
    }
    public void replaceTileResource(Integer id, String ldfEntry, byte[] imageData) throws IOException {
	if (idToIndex.containsKey(id)) {
	    int index = ((Integer) idToIndex.get(id)).intValue();
	    FrameSprite newSprite = new FrameSprite(imageData);
	    tileSets[index].setImage(ldfEntry, newSprite);
	}
    }
    public void replaceEntry(Integer id, byte[] entryData) {
	Object current;
	for (Enumeration entryTable = entries.keys(); entryTable.hasMoreElements();) {
	    current = entryTable.nextElement();
	    // Matches a key equal to id, or a type-1 entry whose stored Integer equals id; only values
	    // change, so the keys being enumerated stay the same.
	    if (id.equals(entries.get(current)) || id.equals(current)) {
		entries.put(current, entryData);
	    }
	}
    }
    public WeightedTileSet[] getLayers() throws IOException {
	if (layerCache == null) {
	    // Built once, and later calls return the same array; the ".ldf" entries must be named
	    // l0.ldf up to l(ldfCount-1).ldf.
	    layerCache = new WeightedTileSet[ldfCount];
	    for (int l = 0; l < layerCache.length; ++l) {
		layerCache[l] = loadLayer(l);
		if (javax.ui.GameView.useGlSurface) {
		    layerCache[l].compileShaders("map", "l" + l + ".ldf");
		}
	    }
	}
	return layerCache;
    }
    public TileMap loadTileMap(int index) throws IOException {
	DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(
	    Decompressor.decompress(((byte[]) getEntry(index + ".m")))));
	TileMap nextMap = new TileMap(this);
	nextMap.load(inputStream);
	// packageId sits above the low four bits of the id.
	nextMap.id |= (packageId << 4);
	return nextMap;
    }
    public Sprite[] getTileSets() {
	return tileSets;
    }
}

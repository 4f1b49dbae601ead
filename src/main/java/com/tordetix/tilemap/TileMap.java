/*
 * Holds one tile map: load reads a header, a grid of tile-set numbers and per-layer tile records,
 * and resolveTiles turns the grid into packed tile indices. Resolution paints the foundation set
 * first, then for every other set uses buildTransitionMask to find neighbouring cells of that set
 * and asks its WeightedTileSet for a matching tile, packing up to three encoded tiles into each
 * int.
 */
package com.tordetix.tilemap;

import com.tordetix.engine.AppConfig;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.SeededRandom;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TileMap {
    public Stage stage;
    public byte[][] tiles;
    public int pixelWidth;
    public int pixelHeight;
    public int seed;
    public int tileSetIndex;
    public int id;
    public String name;
    public Vector[] layers;
    public Vector entries;
    public TileMap(Stage someStage) {
	stage = someStage;
    }
    // packs tile set, variation and tile + 1 into one value
    private int encodeTile(int tileSet, int tile, int variation) {
	// When tile + 1 is below 32 it fills bits 0-4, variation takes bits 5-6 and the tile set
	// starts at bit 7; adding 1 keeps tile 0 apart from an empty slot, e.g. set 2, tile 4,
	// variation 1 gives 256 | 32 | 5 = 293.
	int encoded = (tileSet << 7) | (variation << 5) | (tile + 1);
	return encoded;
    }
    private void readEntries(DataInputStream inputStream, Vector layer) throws IOException {
	short[] nextTile;
	byte variationCount;
	// Counts the records of this layer, three shorts each; a first short of -1 marks a record
	// followed by a variation list, whose position in entries goes into slot 3.
	int layerCount = inputStream.readShort();
	for (int t = 0; t < layerCount; t++) {
	    nextTile = new short[4];
	    nextTile[0] = inputStream.readShort();
	    nextTile[1] = inputStream.readShort();
	    nextTile[2] = inputStream.readShort();
	    if (nextTile[0] == -1) {
		nextTile[3] = (short) entries.size();
		variationCount = inputStream.readByte();
		short[][] tileVariations = new short[variationCount][4];
		for (int v = 0; v < variationCount; ++v) {
		    tileVariations[v][0] = inputStream.readShort();
		    tileVariations[v][1] = inputStream.readShort();
		    tileVariations[v][2] = inputStream.readShort();
		    tileVariations[v][3] = 0;
		}
		entries.addElement(tileVariations);
	    }
	    else {
		nextTile[3] = 0;
	    }
	    layer.addElement(nextTile);
	}
    }
    public static byte[][] buildEdgeMasks(int width, int height) {
	// For width and height 3 this yields rows {1,3,2}, {5,15,10}, {4,12,8}; row 0 is tested first,
	// so a height of 1 gives every cell a top-row value.
	byte[][] checkMasks = new byte[height][width];
	for (int y = 0; y < height; ++y) {
	    for (int x = 0; x < width; ++x) {
		if (y == 0) {
		    if (x == 0) {
			// corner
			checkMasks[y][x] = 0x01;
		    }
		    else if (x == width - 1) {
			// corner
			checkMasks[y][x] = 0x02;
		    }
		    else {
			// edge
			checkMasks[y][x] = 0x03;
		    }
		}
		else if (y == height - 1) {
		    if (x == 0) checkMasks[y][x] = 0x04;
		    else if (x == width - 1) checkMasks[y][x] = 0x08;
		    else checkMasks[y][x] = 0x0C;
		}
		else {
		    if (x == 0) checkMasks[y][x] = 0x05;
		    else if (x == width - 1) checkMasks[y][x] = 0x0A;
		    else checkMasks[y][x] = 0x0F;
		}
	    }
	}
	return checkMasks;
    }
    public static byte[][] buildTransitionMask(byte[][] tiles, int adjacentSet) {
	// Padded by one cell on each side so the 3x3 stamp around a border cell stays in bounds, and
	// the mask for tile (y, x) lands at [y + 1][x + 1]; a cell whose only neighbour in adjacentSet
	// lies to its right gets 0x05.
	byte[][] transMasks = new byte[tiles.length + 2][tiles[0].length + 2];
	byte[][] edgeMasks = buildEdgeMasks(3, 3);
	for (int y = 0; y < tiles.length; ++y) {
	    for (int x = 0; x < tiles[0].length; ++x) {
		if (tiles[y][x] == adjacentSet) {
		    transMasks[y][x] |= edgeMasks[0][0];
		    transMasks[y][x + 1] |= edgeMasks[0][1];
		    transMasks[y][x + 2] |= edgeMasks[0][2];
		    transMasks[y + 1][x] |= edgeMasks[1][0];
		    transMasks[y + 1][x + 1] |= edgeMasks[1][1];
		    transMasks[y + 1][x + 2] |= edgeMasks[1][2];
		    transMasks[y + 2][x] |= edgeMasks[2][0];
		    transMasks[y + 2][x + 1] |= edgeMasks[2][1];
		    transMasks[y + 2][x + 2] |= edgeMasks[2][2];
		}
	    }
	}
	return transMasks;
    }
    // stores the tile in the next free slot of the packed value
    private int packTile(int largeTile, int smallTile) {
	// Slots are bits 22-31, 11-21 and 0-10; masking after the shift undoes sign extension from bit
	// 31, and once all three are full the new tile replaces the third.
	int largeHigh = (largeTile >> 22) & 0x3FF;
	int newTileSet = 0;
	if (largeHigh == 0) {
	    newTileSet = smallTile << 22;
	}
	else {
	    int largeLow = (largeTile >> 11) & 0x7FF;
	    if (largeLow == 0) { // second slot is still free
		newTileSet = (largeHigh << 22)
		    | (smallTile << 11);
	    }
	    else { // fill the third slot
		newTileSet = (largeHigh << 22)
		    | (largeLow << 11)
		    | (smallTile);
	    }
	}
	return newTileSet;
    }
    public void load(DataInputStream inputStream) throws IOException {
		int v;
	// entries is replaced on every load, so the variation indices stored by readEntries start from
	// 0 for each map.
	if (layers == null) {
	    layers = new Vector[AppConfig.layerCount];
	    entries = new Vector();
	}
	else {
	    for (v = 0; v < layers.length; ++v) {
		layers[v] = new Vector();
	    }
	    entries = new Vector();
	}
	id = inputStream.readByte();
	name = ByteStreams.readModifiedUtf(inputStream);
	pixelWidth = inputStream.readShort();
	pixelHeight = inputStream.readShort();
	// The header must carry AppConfig.layerCount + 1, then 1. Otherwise loading stops with
	// IllegalArgumentException.
	if (inputStream.readByte() != AppConfig.layerCount + 1) {
	    throw new IllegalArgumentException();
	}
	if (inputStream.readByte() != 1) {
	    throw new IllegalArgumentException();
	}
	seed = inputStream.readInt();
	// Read as a signed byte, so 0xFF becomes -1, which resolveTiles treats as having no foundation
	// set.
	tileSetIndex = inputStream.readByte();
	// Integer division drops any partial tile, e.g. 330 / 16 gives 20 columns.
	int columns = (pixelWidth / stage.tileWidth);
	int rows = (pixelHeight / stage.tileHeight);
	tiles = new byte[rows][columns];
	for (v = 0; v < rows; v++) {
	    inputStream.readFully(tiles[v]);
	}
	for (v = 0; v < AppConfig.layerCount; ++v) {
	    Vector layer = new Vector();
	    if (inputStream.readByte() != 2) {
			throw new IllegalArgumentException();
		}
	    inputStream.skipBytes(1);
	    readEntries(inputStream, layer);
	    layers[v] = layer;
	}
	// Callers must check for null, since a map without variation lists leaves entries null rather
	// than empty.
	if (entries.size() == 0) {
	    entries = null;
	}
    }
    public int[][] resolveTiles(WeightedTileSet[] tileSets) {
	// worldWidth holds the row count and worldHeight the column count, so indices is laid out
	// [row][column] like tiles.
	int worldWidth = tiles.length;
	int worldHeight = tiles[0].length;
	int[][] indices = new int[worldWidth][worldHeight];
	// Every pick draws from this one generator in row-major order, so changing the loops or the
	// number of picks alters each tile chosen after that point.
	SeededRandom worldRNG = new SeededRandom(seed);
	int resolvedTile;
	WeightedTileSet tileSource;
	// place the foundation
	if (tileSetIndex != -1) {
	    tileSource = tileSets[tileSetIndex];
	    tileSource.buildGroupIndex();
	    for (int y = 0; y < worldWidth; y++) {
		for (int x = 0; x < worldHeight; x++) {
		    // Mask 0xF selects rule {0, 0}: a tile from group 0 with variation 0.
		    resolvedTile = tileSource.pickTile(worldRNG, 0xF)[0];
		    if (resolvedTile != -1) {
			indices[y][x] = encodeTile(tileSetIndex, resolvedTile, 0) << 22;
		    }
		}
	    }
	}
	// place all other layers
	int transitionMask;
	int[] nextTileVariation;
	for (int s = 0; s < tileSets.length; ++s) {
	    if (s != tileSetIndex) {
		byte[][] transitions = buildTransitionMask(tiles, s);
		tileSource = tileSets[s];
		tileSource.buildGroupIndex();
		for (int y = 0; y < worldWidth; y++) {
		    for (int x = 0; x < worldHeight; x++) {
			transitionMask = transitions[y + 1][x + 1];
			nextTileVariation = tileSource.pickTile(worldRNG, transitionMask);
			if (nextTileVariation[0] == -1) {
			    // transparency, don't overwrite tile
			}
			else if (transitionMask == 0xF) {
			    // A cell fully inside set s overwrites the whole int, clearing what lay beneath,
			    // while an edge cell stacks its tile into the next free slot.
			    indices[y][x] = encodeTile(s, nextTileVariation[0], nextTileVariation[1]) << 22;
			}
			else {
			    indices[y][x] = packTile(indices[y][x], encodeTile(s, nextTileVariation[0], nextTileVariation[1]));
			}
		    }
		}
		tileSource.tileGroups = null;
	    }
	}
	return indices;
    }
}

/*
 * Adds weighted random tile choice to a frame sprite: the constructor reads a group id and weight
 * per frame from the tail of the data, buildGroupIndex sorts frame indices into groups 0 to 9, and
 * pickTile maps a 4-bit mask to a group and variation. buildGroupIndex must run before pickTile
 * for any mask but 0, since tileGroups starts null.
 */
package com.tordetix.tilemap;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.SeededRandom;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class WeightedTileSet extends FrameSprite {
    /**
     * Indexed by the 4-bit transition mask; each row is {group, variation}, optionally followed by
     * a fallback pair used when the first group is empty, and group -1 means transparent.
     */
    protected static final int[][] adjacencyRules = {
	{-1, 0},
	{5, 0},
	{5, 2},
	{2, 0},
	{9, 0, 5, 1},
	{3, 0},
	{4, 2},
	{1, 0},
	{9, 2, 5, 3},
	{4, 0},
	{8, 0, 3, 2},
	{1, 2},
	{7, 0, 2, 1},
	{6, 0, 1, 1},
	{6, 2, 1, 3},
	{0, 0}
    };
    public int[][] tileGroups;
    protected short[] tileIds;
    protected short[] tileWeights;
    public WeightedTileSet(byte[] data) throws IOException {
	super(data);
	int frames = getFrameCount();
	// generate the weighted set tables
	DataInputStream attributeStream = new DataInputStream(
	    new ByteArrayInputStream(data, data.length - (frames * 4),
	    frames * 4));
	tileIds = new short[frames];
	tileWeights = new short[frames];
	for (int t = 0; t < frames; ++t) {
	    tileIds[t] = attributeStream.readShort();
	    tileWeights[t] = attributeStream.readShort();
	}
    }
    private int pickWeightedIndex(SeededRandom rng, int tileGroup) {
	// Returns -1 for transparency or zero total weight, and -2 for an empty group, which pickTile
	// treats as a cue to try a fallback.
	int totalWeight = 0;
	int selection;
	if (tileGroup == -1) { // transparency
		selection = -1;
	}
	else {
	    int[] group = tileGroups[tileGroup];
	    if (group.length == 0) {
		selection = -2;
	    }
	    else {
		for (int t = 0; t < group.length; ++t) {
		    totalWeight += tileWeights[(group[t])] & 0xFFFF;
		}
		if (totalWeight == 0) {
		    selection = -1;
		}
		else {
		    // Weights are read unsigned; with weights 3 and 5 and a roll of 4, 4 - 3 = 1 stays
		    // positive and 1 - 5 = -4 picks the second frame.
		    int itemWeight = rng.nextIntBounded(totalWeight) + 1;
		    int selectedItem = 0;
		    while (selectedItem < group.length) {
			itemWeight -= tileWeights[(group[selectedItem])] & 0xFFFF;
			if (itemWeight <= 0) {
			    return group[selectedItem];
			}
			++selectedItem;
		    }
		    return -1;
		}
	    }
	}
	return selection;
    }
    public final int[] pickTile(SeededRandom rng, int adjacencyState) {
	int weightedTileIndex = pickWeightedIndex(rng,
	    adjacencyRules[adjacencyState][0]);
	int[] variation = {
	    weightedTileIndex, adjacencyRules[adjacencyState][1]
	};
	if (weightedTileIndex == -2 && adjacencyRules[adjacencyState].length > 2) {
	    weightedTileIndex = pickWeightedIndex(rng,
		adjacencyRules[adjacencyState][2]);
	    variation = new int[] {
		weightedTileIndex, adjacencyRules[adjacencyState][3]
	    };
	}
	// Group 0 with variation 0 is the last resort; if it is empty too, the -2 becomes -1.
	if (weightedTileIndex == -2) {
	    variation = new int[] { 
		pickWeightedIndex(rng, 0), 0
	    };
	}
	if (variation[0] == -2) {
	    variation[0] = -1;
	}
	return variation;
    }
    public void buildGroupIndex() {
	tileGroups = new int[10][];
	int[] nextScratch;
	int groupSize;
	int frameCount = tileIds.length;
	for (int g = 0; g < 10; ++g) {
	    nextScratch = new int[frameCount];
	    groupSize = 0;
	    for (int t = 0; t < frameCount; ++t) {
		// Frames whose id lies outside 0-9 never enter a group and cannot be picked.
		if (tileIds[t] == g) {
		    nextScratch[(groupSize++)] = t;
		}
	    }
	    tileGroups[g] = new int[groupSize];
	    System.arraycopy(nextScratch, 0, tileGroups[g], 0, groupSize);
	}
    }
}

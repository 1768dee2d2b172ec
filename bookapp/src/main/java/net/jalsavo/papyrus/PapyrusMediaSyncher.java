/*
 * Tracks which sync block matches the current playback position. It searches the block list by
 * media name and time, by identifier, or by stepping forward in list order. Every move sets the
 * current block to the result, which may be null, while the last block keeps the most recent
 * non-null result. moveToNextBlock steps from that last block, so stepping continues after a
 * lookup that found nothing.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * 미디어-텍스트 싱크 블럭 검색
 */
public class PapyrusMediaSyncher {

    /**
     * The caller's list is stored as given, and its order defines which block is first and which
     * is next.
     */
    protected ArrayList<PapyrusMediaSyncBlock> mBlocks;

    private PapyrusMediaSyncBlock mCurrentBlock;
    /**
     * Starts as the first block, so the first moveToNextBlock goes to index 1. It stays null only
     * for an empty list.
     */
    private PapyrusMediaSyncBlock mLastBlock;

    public PapyrusMediaSyncher(ArrayList<PapyrusMediaSyncBlock> blocks) {
        mBlocks = blocks;
        if (mBlocks.size() > 0) {
            mLastBlock = mBlocks.get(0);
        }
    }

    public ArrayList<PapyrusMediaSyncBlock> getBlocks() {
        return mBlocks;
    }

    public PapyrusMediaSyncBlock getCurrentBlock() {
        return mCurrentBlock;
    }

    public PapyrusMediaSyncBlock getLastBlock() {
        return mLastBlock;
    }

    public void setTimeForMediaName(long playbackTime, String mediaName) {
        PapyrusMediaSyncBlock currentBlock = queryBlockForTime(playbackTime, mediaName);
        if (currentBlock != null) {
            mLastBlock = currentBlock;
        }
        // A miss clears the current block but keeps the last block as the anchor for
        // moveToNextBlock.
        mCurrentBlock = currentBlock;
    }

    public int getIndexOfBlock(PapyrusMediaSyncBlock block) {
        return mBlocks.indexOf(block);
    }

    public PapyrusMediaSyncBlock getFirstBlock() {
        return (mBlocks.size() > 0) ? mBlocks.get(0) : null;
    }

    public void moveToFirstBlock() {
        PapyrusMediaSyncBlock currentBlock = (mBlocks.size()>0) ? mBlocks.get(0) : null;
        if (currentBlock != null) {
            mLastBlock = currentBlock;
        }
        mCurrentBlock = currentBlock;
    }

    public void moveToNextBlock() {
        // 2147483646: 블럭 위치를 찾지 못했을 때의 값
        int currentIndex;
        if(mLastBlock!=null) {
            currentIndex = BKArrayList.getIndexOfObject(mBlocks, mLastBlock);
        }
        else {
            currentIndex = BaseKit.NotFound;
        }
        int nextIndex;
        if(currentIndex!=BaseKit.NotFound) {
            nextIndex = currentIndex + 1;
        }
        else {
            nextIndex = 0;
        }

        // Past the end the result is null. With three blocks and the last at index 2, the next
        // index is 3, the current block becomes null, and the last block stays at index 2.
        PapyrusMediaSyncBlock currentBlock = (mBlocks.size() > nextIndex) ? mBlocks.get(nextIndex) : null;
        if (currentBlock != null) {
            mLastBlock = currentBlock;
        }
        mCurrentBlock = currentBlock;
    }

    public void moveToBlockForIdentifier(String identifier) {
        PapyrusMediaSyncBlock currentBlock = queryBlockForIdentifier(identifier);
        if (currentBlock != null) {
            mLastBlock = currentBlock;
        }
        mCurrentBlock = currentBlock;
    }

    private PapyrusMediaSyncBlock queryBlockForTime(long playbackTime, String mediaName) {
        PapyrusMediaSyncBlock foundBlock = null;
        for(PapyrusMediaSyncBlock block : mBlocks) {
            // Returns the first block in list order that matches both name and time. A null
            // mediaName throws a NullPointerException here.
            if( mediaName.equals(block.getMediaName()) ) {
                if( block.containsTime(playbackTime) ) {
                    foundBlock = block;
                    break;
                }
            }
        }
        return foundBlock;
    }

    private PapyrusMediaSyncBlock queryBlockForIdentifier(String identifier) {
        PapyrusMediaSyncBlock foundBlock = null;
        for(PapyrusMediaSyncBlock block : mBlocks) {
            // Identifiers are compared exactly, and with duplicates the earliest block in the list
            // wins.
            if( identifier.equals(block.getIdentifier()) ) {
                foundBlock = block;
                break;
            }
        }
        return foundBlock;
    }

}

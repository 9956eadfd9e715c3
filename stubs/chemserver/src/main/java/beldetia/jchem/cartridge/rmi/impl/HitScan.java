// Part of the working replacement of the chemistry server (which cannot be had), written for
// this cartridge.
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.TableScan;

import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

/**
 * The hits of a search or scan, handed out in blocks of cd_ids. Disposing it drops the hits
 * and unexports it if it was exported.
 */
public class HitScan implements TableScan {

    private int[] hits;
    private int next;
    private final int blockSize;

    public HitScan(int[] hits, int blockSize) {
        this.hits = hits;
        this.blockSize = blockSize;
    }

    /** The next block, or null when all hits were handed out or the scan is disposed. */
    public synchronized int[] getNextHits() {
        if (hits == null || next >= hits.length) {
            return null;
        }
        int end = Math.min(hits.length, next + blockSize);
        int[] block = Arrays.copyOfRange(hits, next, end);
        next = end;
        return block;
    }

    public synchronized void dispose() {
        hits = null;
        try {
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // it was not exported
        }
    }

    public synchronized String getDescription() {
        return "HitScan[hits=" + (hits == null ? "disposed" : String.valueOf(hits.length))
                + ", next=" + next + ", blockSize=" + blockSize + "]";
    }

    public synchronized Long getMemoryUsage() {
        return Long.valueOf(hits == null ? 0 : 4L * hits.length);
    }
}

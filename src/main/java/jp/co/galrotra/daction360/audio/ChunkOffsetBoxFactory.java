/*
 * Returns either a 64-bit or a 32-bit chunk offset box from the mp4parser library, chosen by the
 * flag.
 */
package jp.co.galrotra.daction360.audio;

import com.coremedia.iso.boxes.ChunkOffset64BitBox;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;

public class ChunkOffsetBoxFactory {
	
	protected static ChunkOffsetBox create(boolean use64Bit) {
		
		if(use64Bit){
			return new ChunkOffset64BitBox();
		} else {
			return new StaticChunkOffsetBox();
		}
	}
	
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSheetLoader {
	
	private byte[] pltBytes = null;
	byte[] output = null;
	int[] offsets = null;
	int pltLength = 0;
	private int blobLength = 0;
	
	public int count = 0;
	
	/**
	 * Extra bytes added per image: the 8-byte signature and the 12-byte trailer.
	 */
	byte headerSize = 20;
	
	private byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
	private byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	
	public SpriteSheetLoader() {
	}
	
	public final boolean load(String path) throws IOException{
		DataInputStream in;
		
		InputStream is = null;
		if((is = getClass().getResourceAsStream(path + ".plt")) == null) // if we can't locate the palette return false
			return false;
		
		in = new DataInputStream(is);
		 
		pltLength = in.available();
		
		pltBytes = new byte[pltLength];
		in.readFully(pltBytes, 0, pltLength);
		 
		in.close();
		
		is = getClass().getResourceAsStream(path + "_data");
		
		in = new DataInputStream(is);
		
		//--------------------------------------------------------
		// create offset lookup table for sprite sheet data
		// length minus size of count entry
		int len = in.available() - 4;
		
		// The data resource starts with the image count, then one int offset per image measured
		// from the start of the resource.
		count = in.readInt();
				
		offsets = new int[count];
		
		blobLength = len - (count << 2); // compensate for size of int table
		
		for(int i = 0; i < count; i++){
			offsets[i] = in.readInt();
		}
		
		//---------------------------------------------
		
		// room for the data plus the added PNG bytes and palette of every image
		
		output = new byte[blobLength + (headerSize + pltLength) * count];
		
		int offset = 0;
		for(int i = 0; i < count; i++){
			// need to normalize offset to compensate for table
			offset = offsets[i] - ((count + 1) << 2); // normalize across the removed index table
			offset += (headerSize + pltLength) * i;
			
			System.arraycopy(pngSignature, 0, output, offset, pngSignature.length);
			offset += pngSignature.length;
			int offset2 = in.readInt(); // chunklength
		        
			output[offset] = (byte) (offset2 >> 24);
			output[offset + 1] = (byte) (offset2 >> 16);
			output[offset + 2] = (byte) (offset2 >> 8);
			output[offset + 3] = (byte) offset2;
		        
			// Copies chunk type, data and CRC right after the length written above.
			in.readFully(output, offset + 4, offset2 + 8); // chunk type, data and crc
			
			offset += 8 + offset2 + 4; // skip past the whole chunk
				
			System.arraycopy(pltBytes, 0, output, offset, pltBytes.length);
			offset += pltBytes.length;
			
			if(i == count - 1){
				offset2 = (blobLength - (offsets[i] - ((count + 1) << 2))) - 25; // length of the remaining image data
				in.readFully(output, offset, offset2);
			}
			else{
				// 25 covers a copied chunk of 13 data bytes plus its length, type and CRC; the
				// palette sits between that chunk and the rest.
				offset2 = (offsets[i + 1] - offsets[i]) - 25; // length of the remaining image data
				in.readFully(output, offset, offset2);
			}
			System.arraycopy(pngTrailer, 0, output, offset + offset2, pngTrailer.length);
		}
		
		in.close();
		return true;
	}
}

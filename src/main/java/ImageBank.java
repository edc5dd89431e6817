/*
 * Loads up to 48 images by slot number from resources and draws clipped, optionally flipped
 * regions of them through the Nokia DirectGraphics API. loadImage fills images and imageSizes for
 * one slot. Most slots load a PNG directly. Slot 40 is built from a raw file of palette indices
 * whose palettes are kept, so renderPalette can repaint it later. Slot 42 loads one PNG and yields
 * six variants in slots 42 to 47 by patching palette bytes. drawSprite reads images and
 * imageSizes, and renderPalette reads the slot 40 fields, so each needs its slot loaded first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank
{
    /**
     * Indexed in step with imageNames and imageSizes; a null slot is unloaded or failed to load,
     * and drawSprite skips it.
     */
    static Image  images[] = new Image[48]; 
    /**
     * Width and height per slot, cached at load time so drawSprite can clamp source rectangles
     * without querying the image.
     */
    static int    imageSizes[][] = new int[48][2];
    static int[][] frameRectsA = new int[][]{{0,0,46,36},{46,0,42,30},{56,30,32,23},{30,36,26,19},{10,36,18,13},{0,36,10,7}};
    static int[][] frameRectsB = new int[][]{{0,0,46,37},{46,0,42,32},{56,32,32,25},{30,37,26,19},{12,37,18,14},{0,37,10,8}};
    /**
     * Header of the slot 40 raw file, set by loadImage and read by renderPalette; imagedata keeps
     * its pixel indices for every later repaint.
     */
    static int     width=0,height=0,npalettes=0,ncolors=0;
    static byte[]  imagedata=null;
    static short[] displayedData=null;
    static short[][] imgClut = null;
    /**
     * An empty name makes loadImage return without touching the slot; the name at 42 also forms
     * the .pal file name.
     */
    static String[]  imageNames = new String[] {
        "/en1",      "/boxter01", "", "", "", "", "/villes",  "/diable", "/drapeau",       "/victory",      // 0 à 9
        "/interface", "/bomb",      "/turbos",     "/timer", "/logo",   "/number", "/tete",   "/turbobarre", "/circuit1", "/circuit2", // 10 à 19 
        "/circuit3",  "/circuit4",  "","",         "/missile",  "/explo6", "/explo5", "/explo4", "/explo3",  "/explo2",  // 20 à 29
        "/explo1",    "/gun",      "/intro",      "/ingame", "/typo_kill", "/flame", "/cars",   "/lampa",    "/palmiers",// 30 à 38
        "/dust",     "/skies",      "","/en2","","", "", "","" }; // 39 à 47
    
    private Game game;
    static byte  loadState = 0;
    
    ImageBank(Game game)
	{
        this.game=game;
    }

    // Redraws image 40 from its indexed pixels using palette cl (1 to 4)
    final void renderPalette(int cl)
    {
        // Only palettes 1 to 4 are accepted, so imgClut must hold at least cl palettes.
        if(cl<1 || cl>4) return;
        cl--;
        for(int x=0;x<width*height;x++)
        {
          // Masking with 0xFF turns bytes 128 to 255 into positive indices; each index must be
          // below ncolors.
          displayedData[x] = imgClut[cl][imagedata[x]&0xFF];
        }
        // Scanlength equals width, so rows sit end to end.
        DirectUtils.getDirectGraphics( images[40].getGraphics() ).drawPixels(displayedData,false,0,width, 0,0, width,height, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        System.gc(); 
    } 
    
    final void loadImage( int index )
    { 
        if(index>=48) return;
        String name = imageNames[index];         
        if( name.equals( "" ) ) return;
        String sourceImage = null;
        InputStream is;
        // The slot is cleared before the new image is allocated, so the old one can be collected;
        // if loading fails the slot stays null.
        images[index]=null;
        System.gc();                  
        sourceImage = name + ".png";
        // Any exception, including a missing resource whose stream is null, ends in the empty
        // catch and leaves the slot null.
        try
        {
            if(index==40)
            {
                // Header: width and height (16 bit, low byte first), palette count, colour count;
                // then the palettes, then one index byte per pixel
                is = getClass().getResourceAsStream(sourceImage);
                // Low byte first: bytes 0xB0 then 0x00 give a width of 176.
                width =is.read()+(is.read()<<8);
                height =is.read()+(is.read()<<8);
                npalettes = is.read();
                ncolors = is.read();
                imagedata = new byte[width*height];
                displayedData = new short[width*height];
                imgClut = new short[npalettes][ncolors];
                // imagedata is scratch space for the palettes here, so width*height must be at
                // least npalettes*ncolors*2 bytes; the pixel read below overwrites it.
                new DataInputStream(is).readFully(imagedata, 0, ncolors*npalettes*2);
                int v=0;
                for(int c=0;c<npalettes;c++)
                {
                    for(int e=0;e<ncolors;e++)
                    { 
                        // Each colour is two bytes, low first, forming the 16-bit 444 RGB value
                        // that renderPalette writes.
                        imgClut[c][e] = (short)((imagedata[v]&0xFF)+((imagedata[v+1]&0xFF)<<8));
                        v+=2;
                    }
                }
                new DataInputStream(is).readFully(imagedata, 0, imagedata.length);
                is.close();
                is = null;
                System.gc();
                
                // A blank mutable image; it gets its pixels only when renderPalette is called.
                images[index] = Image.createImage(width,height);
            }
            else if(index==42)
            {
                // The PNG is rebuilt six times, each time with another palette from the .pal file
                is = getClass().getResourceAsStream(sourceImage);
                int n=0,p=0,s=0,sw;
                // At most 6000 bytes are read, and createImage gets the whole buffer, so bytes
                // past the end of the file stay zero.
                byte[] data = new byte[6000];
                while(n < 6000 && (s = is.read(data, n, 6000 - n)) > 0) n += s;
                is.close();
                is = null;
                sourceImage = null;
                System.gc();
                
                sourceImage = imageNames[42] + ".pal";
                is = getClass().getResourceAsStream(sourceImage);
                byte[] palettes = new byte[1024];
                n = 0; while(n < 1024 && (s = is.read(palettes, n, 1024 - n)) > 0) n += s;
                is.close();
                is = null;
                sourceImage = null;
                System.gc();
                
                // Each palette block is 3 bytes per colour plus 4; with 16 colours sw is 52.
                sw = 4+((palettes[0]&0xFF)*3);
                // Offset, low byte first, in the PNG buffer where each palette block is copied.
                p = (palettes[1]&0xFF)+((palettes[2]&0xFF)<<8);
                for(int r=0;r<6;r++) 
                {
                   // Block r starts at 3 + r*(3+sw) in the .pal data; with sw 52 the blocks start
                   // at 3, 58, 113 and so on.
                   System.arraycopy(palettes,(r*(3+sw))+3,data,p,sw);
                   images[42+r]=Image.createImage(data,0,data.length);
                   imageSizes[42+r][0] = images[42+r].getWidth();
                   imageSizes[42+r][1] = images[42+r].getHeight();
                }
                data=null;
                palettes=null;
                System.gc();
            }
            else
            {
                images[index]=Image.createImage( sourceImage );
            }
            // For slot 42 this repeats the sizes already stored for slot 42 in the loop.
            imageSizes[index][0] = images[index].getWidth();
            imageSizes[index][1] = images[index].getHeight();
        }
        catch (Exception ex) 
        {
        }
        System.gc();
    }
    
    
    
    // trans bits: 0x100 centre on dx, 0x1000 centre on dy, 1 flip horizontally, 0x10 flip vertically
    static final void drawSprite(Graphics g, int i, int dx, int dy, int x, int y, int w, int h, int trans)
    {
		// Unloaded or failed slots are skipped silently.
		if (images[i]==null) return;
		
		int anchor = 0;

		// The source rectangle is clamped to the image size before centring, so centring uses the
		// clamped size.
		if (w > imageSizes[i][0])
		    w = imageSizes[i][0]; // limit visibility
		if (h > imageSizes[i][1])
		    h = imageSizes[i][1];
			  
                // With w 40, dx moves left by 20 so the sprite is centred on the given point.
                if ((trans & 0x100)!=0) dx-= w>>1;
		if ((trans & 0x1000)!=0) dy -= h>>1;
		// if fliped, move draw point to source view center
		
		g.setClip(dx,dy,w,h);
		
		if ((trans & 1)!=0)
		{
		    // Mirrored, source column x ends up imageWidth-(x+w) from the left edge; for a 100
		    // wide image with x 10 and w 20, dx moves left by 70.
		    dx = dx - (imageSizes[i][0]-(x+w));
		    anchor |= DirectGraphics.FLIP_HORIZONTAL;
		}
		else
		    dx = dx - x;

		if ((trans & 0x10)!=0)
		{
		    dy = dy - (imageSizes[i][1]-(y+h));
		    anchor |= DirectGraphics.FLIP_VERTICAL;
		}
		else
		    dy = dy - y;

		// Fast DirectGraphics version
		DirectUtils.getDirectGraphics(g).drawImage(images[i], dx, dy, Graphics.TOP | Graphics.LEFT, anchor);
		
		// The clip is reset to the full 176 by 208 area, so any clip the caller had set is lost.
		g.setClip(0,0,176,208);
    }

}

/*
 * Applies static effects to MIDP images: each public method copies the pixels into an ARGB int
 * array with getRGB, rewrites them per pixel or from a 3x3 neighbourhood, and builds a new image
 * with createRGBImage. Helpers supply HSV conversion for adjustHsv, a 5-degree sine table scaled
 * by 1000 for rotateImage, and 8.8 fixed-point bilinear sampling for resizeImage.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageEffects
{
	/**
	 * Index 0 is alpha, 1 red, 2 green and 3 blue; redOf, greenOf, blueOf and alphaOf each pair a
	 * mask with its shift.
	 */
	private static int[] channelShifts = {24,16,8,0};
	private static int[] channelMasks = {0xff000000,0xff0000,0xff00,0xff};
	/**
	 * Sine of 0, 5, 10 ... 90 degrees times 1000, one entry per 5 degrees, so index 6 (30 degrees)
	 * holds 500 and index 18 holds 1000.
	 */
	private static int[] sinTable = {0,87,174,259,342,423,500,574,643,707,766,819,866,906,940,966,985,996,1000};
	/**
	 * matrix is row-major: entries 0-2 weight the row above (left, centre, right), 3-5 the same
	 * row and 6-8 the row below. Each channel sum is divided by the kernel sum. Edge
	 * rows and columns keep their input values because newimg starts as a copy.
	 */
	private static int[] convolve(int[] data,int width,int height,float[] matrix,int flags)
	{
		// In kXY, X is the column (0 left, 2 right) and Y the row (0 above, 2 below), so
		// matrix[3], the left neighbour on the same row, becomes k01.
		float k00=matrix[0];
		float k01=matrix[3];
		float k02=matrix[6];
		float k10=matrix[1];
		float k11=matrix[4];
		float k12=matrix[7];
		float k20=matrix[2];
		float k21=matrix[5];
		float k22=matrix[8];
		// Two copies: sums read only img, so results already written to newimg never feed into
		// neighbouring pixels.
		int[][] img=toMatrix(data,width,height);
		int[][] newimg=toMatrix(data,width,height);
		// Loops stop one short of each edge so all eight neighbours exist; an image under 3 pixels
		// wide or tall comes back unchanged.
		for(int h=1;h<height-1;h++)
		{
			for(int w=1;w<width-1;w++)
			{
				int alpha=(img[h][w]>>24)&0x000000FF;
				// Weighted sum divided by the kernel sum; nine weights of 1 over nine reds of 90
				// give 810/9 = 90.
				int red=(int)((k00*((img[h-1][w-1]>>16)&0x000000FF)+k01*((img[h][w-1]>>16)&0x000000FF)+k02*((img[h+1][w-1]>>16)&0x000000FF)+k10*((img[h-1][w]>>16)&0x000000FF)+k11*((img[h][w]>>16)&0x000000FF)+k12*((img[h+1][w]>>16)&0x000000FF)+k20*((img[h-1][w+1]>>16)&0x000000FF)+k21*((img[h][w+1]>>16)&0x000000FF)+k22*((img[h+1][w+1]>>16)&0x000000FF))/(k00+k01+k02+k10+k11+k12+k20+k21+k22));
				int green=(int)((k00*((img[h-1][w-1]>>8)&0x000000FF)+k01*((img[h][w-1]>>8)&0x000000FF)+k02*((img[h+1][w-1]>>8)&0x000000FF)+k10*((img[h-1][w]>>8)&0x000000FF)+k11*((img[h][w]>>8)&0x000000FF)+k12*((img[h+1][w]>>8)&0x000000FF)+k20*((img[h-1][w+1]>>8)&0x000000FF)+k21*((img[h][w+1]>>8)&0x000000FF)+k22*((img[h+1][w+1]>>8)&0x000000FF))/(k00+k01+k02+k10+k11+k12+k20+k21+k22));
				int blue=(int)((k00*(img[h-1][w-1]&0x000000FF)+k01*(img[h][w-1]&0x000000FF)+k02*(img[h+1][w-1]&0x000000FF)+k10*(img[h-1][w]&0x000000FF)+k11*(img[h][w]&0x000000FF)+k12*(img[h+1][w]&0x000000FF)+k20*(img[h-1][w+1]&0x000000FF)+k21*(img[h][w+1]&0x000000FF)+k22*(img[h+1][w+1]&0x000000FF))/(k00+k01+k02+k10+k11+k12+k20+k21+k22));
				// With flags 1 each channel is offset by 128 and wrapped by subtracting 255, so
				// 200 becomes 328 and then 73.
				if(flags==1)
				{
					red=red+128;
					green=green+128;
					blue=blue+128;
					if(red>255) red=red-255;
					if(green>255) green=green-255;
					if(blue>255) blue=blue-255;
				}
				// A kernel with negative weights can leave a sum outside 0..255.
				red=red<0?0:red>255?255:red;
				green=green<0?0:green>255?255:green;
				blue=blue<0?0:blue>255?255:blue;
				newimg[h][w]=(alpha<<24)|(red<<16)|(green<<8)|blue;
			}
		}
		return toFlatArray(newimg,width,height);
	}
	public static Image convolveImage(Image src,float[] effectmatrix)
	{
		int[] d=new int[src.getWidth()*src.getHeight()];
		src.getRGB(d,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
		d=convolve(d,src.getWidth(),src.getHeight(),effectmatrix,0);
		return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
	}
	/**
	 * type selects the effect: 0 grey, 1 invert, 2 darken by 20, 3 brighten by 20, 4 warm tint, 5
	 * 3x3 box blur, 6 random smear, 7 threshold, 8 posterise, 9 lookup curve; other values return
	 * an unchanged copy.
	 */
	public static Image applyPixelEffect(Image src,int type)
	{
		int[] d=new int[src.getWidth()*src.getHeight()];
		int red,green,blue,gray,alpha;
		src.getRGB(d,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
        // Type 5 averages in place and returns early, so neighbours above and to the left already
        // hold blurred values when read; the first and last rows are not visited.
        if(type==5)
        {
        	int tlr,tlg,tlb,tr,tg,tb,trr,trg,trb,lr,lg,lb,cr,cg,cb,rr,rg,rb,blr,blg,blb,br,bg,bb,brr,brg,brb;
        	int width=src.getWidth();
        	for(int i=1+width;i<d.length-1-width;i++)
        	{
        		alpha=(d[i]>>24)&0x000000FF;
        		tlr=(d[i-1-width]>>16)&0x000000FF;
        		tlg=(d[i-1-width]>>8)&0x000000FF;
        		tlb=d[i-1-width]&0x000000FF;
        		tr=(d[i-width]>>16)&0x000000FF;
        		tg=(d[i-width]>>8)&0x000000FF;
        		tb=d[i-width]&0x000000FF;
        		trr=(d[i+1-width]>>16)&0x000000FF;
        		trg=(d[i+1-width]>>8)&0x000000FF;
        		trb=d[i+1-width]&0x000000FF;
        		lr=(d[i-1]>>16)&0x000000FF;
        		lg=(d[i-1]>>8)&0x000000FF;
        		lb=d[i-1]&0x000000FF;
        		cr=(d[i]>>16)&0x000000FF;
        		cg=(d[i]>>8)&0x000000FF;
        		cb=d[i]&0x000000FF;
        		rr=(d[i+1]>>16)&0x000000FF;
        		rg=(d[i+1]>>8)&0x000000FF;
        		rb=d[i+1]&0x000000FF;
        		blr=(d[i-1+width]>>16)&0x000000FF;
        		blg=(d[i-1+width]>>8)&0x000000FF;
        		blb=d[i-1+width]&0x000000FF;
        		br=(d[i+width]>>16)&0x000000FF;
        		bg=(d[i+width]>>8)&0x000000FF;
        		bb=d[i+width]&0x000000FF;
        		brr=(d[i+1+width]>>16)&0x000000FF;
        		brg=(d[i+1+width]>>8)&0x000000FF;
        		brb=d[i+1+width]&0x000000FF;
        		red=(tlr+tr+trr+lr+cr+rr+blr+br+brr)/9;
        		green=(tlg+tg+trg+lg+cg+rg+blg+bg+brg)/9;
        		blue=(tlb+tb+trb+lb+cb+rb+blb+bb+brb)/9;
        		d[i]=(alpha<<24)|(red<<16)|(green<<8)|blue;
        	}
        	return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
        }
        for(int i=0;i<d.length;i++)
        {
        	alpha=(d[i]>>24)&0x000000FF;
        	red=(d[i]>>16)&0x000000FF;
        	green=(d[i]>>8)&0x000000FF;
        	blue=d[i]&0x000000FF;
        	if(type==0)
        	{
        		// Plain average, e.g. (30, 60, 90) gives 60 in all three channels.
        		gray=(red+green+blue)/3;
        		red=gray;
        		green=gray;
                blue=gray;
        	}
        	if(type==1)
        	{
        		red=255-red;
        		green=255-green;
        		blue=255-blue;
        	}
        	if(type==2)
        	{
        		red=red-20<0?0:red-20;
        		green=green-20<0?0:green-20;
        		blue=blue-20<0?0:blue-20;
        	}
        	if(type==3)
        	{
        		red=red+20>255?255:red+20;
        		green=green+20>255?255:green+20;
        		blue=blue+20>255?255:blue+20;
        	}
        	if(type==4)
        	{
        		// Grey 200 yields red 280 capped to 255, green 240 and blue 200; blue needs no cap
        		// as it equals the grey value.
        		gray=(red+green+blue)/3;
        		blue=gray;
        		red=gray+80;
        		green=gray+40;
        		if(red>255) red=255;
        		if(green>255) green=255;
        	}
        	// nextInt()>>>1 is non-negative, so %10 gives 0..9 and values 0..3 copy this pixel
        	// into its left neighbour about four times in ten; i>0 keeps the index in range and
        	// the re-read leaves this pixel's values as they were.
        	if(type==6&&(new Random().nextInt()>>>1)%10<4&&i>0)
        	{
        		d[i-1]=(alpha<<24)|(red<<16)|(green<<8)|blue;
        		alpha=(d[i-1]>>24)&0x000000FF;
            	red=(d[i-1]>>16)&0x000000FF;
            	green=(d[i-1]>>8)&0x000000FF;
            	blue=d[i-1]&0x000000FF;
        	}
        	if(type==7)
        	{
        		// Strictly above 128 goes white, so an average of exactly 128 goes black.
        		if((red+green+blue)/3>128)
        		{
        			red=255;
            		green=255;
            		blue=255;
        		}
        		else
        		{
        			red=0;
            		green=0;
            		blue=0;
        		}
        	}
        	if(type==8)
        	{
        		// Rounds down to a multiple of 32, e.g. 200 becomes 192, leaving eight levels per
        		// channel.
        		red=red-red%32;
        		green=green-green%32;
        		blue=blue-blue%32;
        	}
        	if(type==9)
        	{
        		// With both arguments 0xc0 the table maps 0..192 to themselves and then falls to 0
        		// at 255, e.g. 224 maps to 31*192/63 = 94.
        		byte[] data=new byte[256];
        		data=buildLookupTable(0xc0,0xc0,data);
        		// Table bytes are signed, so & 0xff turns a stored 192 (read as -64) back into
        		// 192.
        		red=data[red]&0xff;
        		green=data[green]&0xff;
        		blue=data[blue]&0xff;
        	}
        	d[i]=(alpha<<24)|(red<<16)|(green<<8)|blue;
        }
		return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
	}
	/**
	 * channel 0 is alpha, 1 red, 2 green, 3 blue; add may be negative and the result is clamped to
	 * 0..255, e.g. red 250 with add 10 gives 255.
	 */
	public static Image adjustChannel(Image src,int channel,int add)
	{
		int[] d=new int[src.getWidth()*src.getHeight()];
		int red,green,blue,alpha;
		src.getRGB(d,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
        for(int i=0;i<d.length;i++)
        {
        	alpha=(d[i]>>24)&0x000000FF;
        	red=(d[i]>>16)&0x000000FF;
        	green=(d[i]>>8)&0x000000FF;
        	blue=d[i]&0x000000FF;
        	if(channel==0)
        	{
        		alpha=alpha+add>255?255:alpha+add;
        		alpha=alpha<0?0:alpha;
        	}
        	if(channel==1)
        	{
        		red=red+add>255?255:red+add;
        		red=red<0?0:red;
        	}
        	if(channel==2)
        	{
        		green=green+add>255?255:green+add;
        		green=green<0?0:green;
        	}
        	if(channel==3)
        	{
        		blue=blue+add>255?255:blue+add;
        		blue=blue<0?0:blue;
        	}
        	d[i]=(alpha<<24)|(red<<16)|(green<<8)|blue;
        }
		return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
	}
	/**
	 * perc scales each channel's distance from the grey average: 0 gives grey and 255 keeps the
	 * colour; red 200 over grey 100 at perc 128 gives 100 + 12800/255 = 150.
	 */
	public static Image desaturate(Image src,int perc)
	{
		int red,green,blue,alpha,gray;
		int[] d=new int[src.getWidth()*src.getHeight()];
		src.getRGB(d,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
        for(int i=0;i<d.length;i++)
		{
			alpha=(d[i]>>24)&0x000000FF;
        	red=(d[i]>>16)&0x000000FF;
        	green=(d[i]>>8)&0x000000FF;
        	blue=d[i]&0x000000FF;
        	gray=(red+green+blue)/3;
        	red=gray+((red-gray)*perc/255);
        	green=gray+((green-gray)*perc/255);
        	blue=gray+((blue-gray)*perc/255);
        	d[i]=(alpha<<24)|(red<<16)|(green<<8)|blue;
		}
		return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
	}
	/**
	 * For 'H' add is in degrees and is not wrapped here; hsvToRgb reduces the sector modulo 6.
	 */
	public static Image adjustHsv(Image src,int add,char channel)
	{
		int[] d=new int[src.getWidth()*src.getHeight()];
		int alpha;
		float[] hsbvals=new float[3];
		src.getRGB(d,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
        for(int i=0;i<d.length;i++)
        {
        	alpha=(d[i]>>24)&0x000000FF;
        	hsbvals=rgbToHsv((d[i]>>16)&0x000000FF,(d[i]>>8)&0x000000FF,d[i]&0x000000FF,hsbvals);
        	if(channel=='H'||channel=='h') hsbvals[0]+=add;
        	// For 'S' or 'V', add is in 256ths, kept within 0..1.
        	if(channel=='S'||channel=='s') hsbvals[1]=Math.min(1f,Math.max(0f,hsbvals[1]+add/256f));
        	if(channel=='V'||channel=='v') hsbvals[2]=Math.min(1f,Math.max(0f,hsbvals[2]+add/256f));
        	// hsvToRgb returns only the 24 colour bits, so the original alpha is ORed back in.
        	d[i]=(alpha<<24)|hsvToRgb(hsbvals[0],hsbvals[1],hsbvals[2]);
        }
		return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
	}
	/**
	 * origr, origg, origb give the colour to find; destap, destr, destg, destb give the
	 * replacement alpha, red, green and blue.
	 */
	public static Image replaceColor(Image src,int origr,int origg,int origb,int destap,int destr,int destg,int destb)
	{
		int red,green,blue,alpha;
		int[] d=new int[src.getWidth()*src.getHeight()];
		src.getRGB(d,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
        for(int i=0;i<d.length;i++)
        {
        	alpha=(d[i]>>24)&0x000000FF;
        	red=(d[i]>>16)&0x000000FF;
        	green=(d[i]>>8)&0x000000FF;
        	blue=d[i]&0x000000FF;
        	// Only exact RGB matches change, and fully transparent pixels are skipped even when
        	// their colour matches.
        	if(red==origr&&green==origg&&blue==origb&&alpha!=0)
        	{
        		alpha=destap;
        		red=destr;
        		green=destg;
        		blue=destb;
        	}
        	d[i]=(alpha<<24)|(red<<16)|(green<<8)|blue;
        }
		return Image.createRGBImage(d,src.getWidth(),src.getHeight(),true);
	}
	public static Image invertChannels(Image src,boolean invalpha,boolean invred,boolean invgreen,boolean invblue)
	{
		int[] picture=new int[src.getWidth()*src.getHeight()];
		src.getRGB(picture,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());
		for(int i=0;i<picture.length;i++)
		{
			int data=picture[i];
			int red=redOf(data);
			int invertedRed=(invred?(0xFF-red):red);
			int green=greenOf(data);
			int invertedGreen=(invgreen?(0xFF-green):green);
			int blue=blueOf(data);
			int invertedBlue=(invblue?(0xFF-blue):blue);
			int alpha=alphaOf(data);
			int invertedAlpha=(invalpha?(0xFF-alpha):alpha);
			data=packArgb(invertedAlpha,invertedRed,invertedGreen,invertedBlue);
			picture[i]=data;
		}
		return Image.createRGBImage(picture,src.getWidth(),src.getHeight(),true);
	}
	private static int packArgb(int a,int r,int g,int b)
	{
		return ((a<<24)+(r<<16)+(g<<8)+b);
	}
	/**
	 * Only lowercase 'a', 'r', 'g' and 'b' are recognised; any other character returns data
	 * unchanged.
	 */
	public static int getChannel(int data,char channel)// a, r, g, b can be extracted from the image rgb data, this method allows you to decide which one
	{
		if(channel=='a') return (data>>24)&0x000000FF;
		if(channel=='r') return (data>>16)&0x000000FF;
		if(channel=='g') return (data>>8)&0x000000FF;
		if(channel=='b') return data&0x000000FF;
		return data;
	}
	/**
	 * Returns hue in degrees, saturation 1 - min/max and value max, filling hsbvals (a new array
	 * when null); (255, 128, 0) gives hue about 30, saturation 1, value 1.
	 */
	private static float[] rgbToHsv(int r,int g,int b,float[] hsbvals)
	{
		float themax,themin;
		float degree=0f;
		if(hsbvals==null) hsbvals=new float[3];
		float rr=(r/255f);
		float gg=(g/255f);
		float bb=(b/255f);
		themax=(rr>gg)?rr:gg;
		if(bb>themax) themax=bb;
		themin=(rr<gg)?rr:gg;
		if(bb<themin) themin=bb;
		if(themax==rr&&gg>=bb) degree=0+60*((gg-bb)/(themax-themin));
		if(themax==rr&&gg<bb) degree=360+60*((gg-bb)/(themax-themin));
		// Later checks override earlier ones, so when green or blue ties red for the maximum, its
		// formula wins.
		if(themax==gg) degree=120+60*((bb-rr)/(themax-themin));
		if(themax==bb) degree=240+60*((rr-gg)/(themax-themin));
		// Grey pixels, where max equals min, get hue 0; this runs last so it replaces any 0/0
		// result above.
		if(themax==themin) degree=0;
		float saturation=themax==0?0:(1-themin/themax);
		float brightness=themax;
		hsbvals[0]=degree;
		hsbvals[1]=saturation;
		hsbvals[2]=brightness;
		return hsbvals;
	}
	/**
	 * i is the 60-degree sector and f the fraction within it; h 30, s 1, v 1 gives i 0, f 0.5, p
	 * 0, t 0.5, so RGB (255, 127, 0).
	 */
	private static int hsvToRgb(float h,float s,float v)
	{
		int i=0;
		float f,p,q,t,r,g,b;
		i=(int)((h/60f)%6);
		f=(h/60f)-(float)Math.floor(h/60f);
		p=v*(1f-s);
		q=v*(1f-(f*s));
		t=v*(1f-((1f-f)*s));
		r=0;
		g=0;
		b=0;
		switch(i)
		{
			case 0:
				r=v;
				g=t;
				b=p;
				break;
			case 1:
				r=q;
				g=v;
				b=p;
				break;
			case 2:
				r=p;
				g=v;
				b=t;
				break;
			case 3:
				r=p;
				g=q;
				b=v;
				break;
			case 4:
				r=t;
				g=p;
				b=v;
				break;
			case 5:
				r=v;
				g=p;
				b=q;
				break;
		}
		// Casting truncates, so 0.5 of 255 yields 127, not 128.
		return (((int)(255f*r))<<16)|(((int)(255f*g))<<8)|(((int)(255f*b))<<0);
	}
	/**
	 * Maps each destination pixel back to a source pixel by rotating about (width/2, height/2);
	 * destinations whose source falls outside stay transparent 0. At 90 degrees cs is 0 and sn
	 * 1000, so xpos = y - y0 + x0 and ypos = x0 - x + y0.
	 */
	public static Image rotateImage(Image src,int degree)
	{
		int width=src.getWidth();
		int height=src.getHeight();
		int cs=normalizedCos(degree);
		int sn=normalizedSin(degree);
		int x0=width>>1;
		int y0=height>>1;
		int[] tmp=new int[width*height];
		int[] rot=new int[width*height];
		src.getRGB(tmp,0,width,0,0,width,height);
		for(int y=0;y<height;y++)
		{
			for(int x=0;x<width;x++)
			{
				rot[y*width+x]=0x0;
				// cs and sn hold 1000*cos(degree) and 1000*sin(degree); dividing by 1000 returns to
				// pixel units.
				int xpos=(cs*(x-x0)+sn*(y-y0))/1000+x0;
				int ypos=-(sn*(x-x0)-cs*(y-y0))/1000+y0;
				if(ypos>-1&&xpos>-1&&ypos<height&&xpos<width)
					rot[y*width+x]=tmp[ypos*width+xpos];
			}
		}
		return Image.createRGBImage(rot,width,height,true);
	}
	/**
	 * scale drops that many rows from the bottom, newh is the output height and width follows
	 * proportionally; 100 rows, width 80 and newh 50 give w2 40 and step 512, i.e. 2.0 source
	 * pixels per output pixel in 8.8 fixed point.
	 */
	public static Image resizeImage(Image image,int scale,int newh)
	{
		if(image==null) return null;
		int h=image.getHeight()-scale;
		int w=image.getWidth();
		int w2=w*newh/h;
		int h2=newh;
		// one step size for both axes keeps the aspect ratio
		int step=(h<<8)/h2;
		int[] rgb1=new int[0];
		try
		{
			int[] rgb0=new int[w*h];
			rgb1=new int[w2*h2];
			image.getRGB(rgb0,0,w,0,0,w,h);
			int x0,y0,x1,y1;
			for(int y=0;y<h2;y++)
			{
				y0=clampMax((y*step)>>8,h);
				// yw is the fractional part in 256ths; step 384 (1.5) at y 1 gives y0 1 and yw
				// 128, halfway to the next row.
				int yw=(y*step)-(y0<<8);
				for(int x=0;x<w2;x++)
				{
					x0=clampMax((x*step)>>8,w);
					int xw=(x*step)-(x0<<8);
					// x1 and y1 are capped at the last column and row so the right and lower
					// samples stay inside rgb0.
					x1=clampMax(x0+1,w-1);
					y1=clampMax(y0+1,h-1);
					int rgb00=rgb0[w*y0+x0];
					int rgb01=rgb0[w*y0+x1];
					int rgb10=rgb0[w*y1+x0];
					int rgb11=rgb0[w*y1+x1];
					rgb1[w2*y+x]=0;
					// i takes 0, 8 and 16 for blue, green and red, so alpha stays 0, matching
					// processAlpha false below; the four weights always total 255*255.
					for(int i=0;i<=16;i+=8)
					{
						rgb1[w2*y+x]+=
							(
								(
									(extractByte(rgb00,i)*(0xFF-xw)*(0xFF-yw))+
									(extractByte(rgb01,i)*xw*(0xFF-yw))+
									(extractByte(rgb10,i)*(0xFF-xw)*yw)+
									(extractByte(rgb11,i)*xw*yw)
								)/(0xFF*0xFF)<<i
							);
					}
				}
			}
		}
		catch(Throwable t)
		{
		}
		return Image.createRGBImage(rgb1,w2,h2,false);
	}
	/**
	 * Rising ramp from 0 at index 0 to highlightamnt at highlightuntil, then falling linearly to 0
	 * at 255, each entry capped at 255.
	 */
	private static byte[] buildLookupTable(int highlightamnt,int highlightuntil,byte[] data)
	{
		int i;
		for(i=0;i<highlightuntil;i++)
		{
			int x=((i*highlightamnt)/highlightuntil);
			data[i]=(byte)(x<=255?x: 255);
		}
		for(i=highlightuntil;i<256;i++)
		{
			int x=(((255-i)*highlightamnt)/(255-highlightuntil));
			data[i]=(byte)(x<=255?x:255);
		}
		return data;
	}
	/**
	 * Row-major: data[h*width + w] becomes m[h][w]; toFlatArray reverses this.
	 */
	private static int[][] toMatrix(int[] data,int width,int height)
	{
		int[][] m=new int[height][width];
		for(int h=0;h<height;h++)
			for(int w=0;w<width;w++)
				m[h][w]=data[h*width+w];
		return m;
	}
	private static int[] toFlatArray(int[][] m,int width,int height)
	{
		int[] a=new int[height*width];
		for(int h=0;h<height;h++)
			for(int w=0;w<width;w++)
				a[h*width+w]=m[h][w];
		return a;
	}
	private static int redOf(int data)
	{
		return (data&channelMasks[1])>>>channelShifts[1];
	}
	private static int greenOf(int data)
	{
		return (data&channelMasks[2])>>>channelShifts[2];
	}
	private static int blueOf(int data)
	{
		return (data&channelMasks[3])>>>channelShifts[3];
	}
	private static int alphaOf(int data)
	{
		// The unsigned shift keeps 0xff000000 at 255 where >> would give -1.
		return (data&channelMasks[0])>>>channelShifts[0];
	}
	/**
	 * Cosine times 1000 for whole degrees; cos is even, so a negative angle is just negated, and
	 * 120 returns -sin(30) = -500.
	 */
	private static int normalizedCos(int x)//used in rotateImage(Image,int)
	{
		if((x=x%360)<0) x=-x;
		if(x<=90) return  sinFromTable(90-x);
		if(x<=180) return -sinFromTable(x-90);
		if(x<=270) return -sinFromTable(270-x);
		return  sinFromTable(x-270);
	}
	/**
	 * Sine is odd, so a negative angle is mirrored and s flips the sign; -30 gives -500 and 200
	 * gives -sin(20) = -342.
	 */
	private static int normalizedSin(int x)//used in rotateImage(Image,int)
	{
		int s=1;
		if((x=x%360)<0)
		{
			x=-x;
			s=-1;
		}
		if(x<=90) return  sinFromTable(x)*s;
		if(x<=180) return  sinFromTable(180-x)*s;
		if(x<=270) return -sinFromTable(x-180)*s;
		return -sinFromTable(360-x)*s;
	}
	/**
	 * x must be 0..90; between 5-degree entries it interpolates linearly, e.g. 32 gives 500 +
	 * 74*2/5 = 529, and 90 returns index 18 before i+1 is read.
	 */
	private static int sinFromTable(int x)//used in rotateImage(Image,int)
	{
		int i=(x/5);
		if(x%5==0) return sinTable[i];
		return ((sinTable[i+1]-sinTable[i])*(x%5)/5)+sinTable[i];
	}
	private static int clampMax(int x,int max)//used in resizeImage
	{
		if(x>max) return max;
		return x;
	}
	/**
	 * i_byte is a bit shift, not a byte index: 16 picks red, 8 green, 0 blue.
	 */
	private static int extractByte(int rgb,int i_byte)//used in resizeImage
	{
		return (rgb>>i_byte)&0xff;
	}
}

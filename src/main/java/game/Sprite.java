/*
 * Draws animations stored as one horizontal strip image, with frame k at x offset k times width;
 * each sprite clips to its own box and shifts the strip so only its current frame shows. A shared
 * static list holds the sprites, and drawSprites paints the visible ones from index 1 upward in
 * the top-down screen state and from the last down to index 1 otherwise, so index 0 is never
 * drawn.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	protected Image image;
	protected int x,y,width,height,numframes;
	protected int frame;
	protected boolean visible;
public Sprite(Image image,int width,int height,int numframes)
{
	this.image = image;
	this.width = width;
	this.height = height;
	this.numframes = numframes;
	frame = 0;
}
public Image getImage()   { return image; }
public void  setImage(Image image,int width,int height,int numframes)
{
	frame = 0;
	this.image = image;
	this.width = width;
	this.height = height;
	this.numframes = numframes;
}
public int getX()                  {return x;}
public void setX(int x)            {this.x = x;}
public int getY()                  {return y;}
public void setY(int y)            {this.y = y;}
public int getWidth()              {return width;}
public void setWidth(int width)    {this.width = width;}
public int getHeight()             {return height;}
public void setHeight(int height)    {this.height = height;}
public void setNumFrames(int num)  {numframes = num;}
public int getFrame()              {return frame;}
public int getNumFrames()          {return numframes;}
public void setFrame(int frame)    {this.frame = frame;}
public boolean isVisible()         { return visible; }
public void setVisible(boolean visible) { this.visible = visible; }
public void draw(Graphics g)
	{
          // The clip is reset to the fixed 176 by 148 area first, because clipRect only narrows
          // the existing clip; the closing setClip restores it for later drawing.
          g.setClip(0+Def.X, 0+Def.Y, 176, 148);
	  // With width 20, frame 2 and x 50, the strip is drawn from x 10, so its columns 40 to 59
	  // fill this 50 to 69 box, before the Def offsets.
	  g.clipRect(x+Def.X,y+Def.Y,width,height);
	// shift the strip left so the current frame lands in the clip
	g.drawImage(image,(x-(frame*width)) + Def.X,y+Def.Y,Graphics.LEFT | Graphics.TOP);
        g.setClip(0+Def.X, 0+Def.Y, 176, 148);
	}

private static Vector list = new Vector();

public static void addSprite(Sprite sprite) {list.addElement(sprite);};
public static Sprite getSprite(int index)  { return (Sprite) list.elementAt(index); }
/**
 * Swapping changes draw order; both indices must already exist in the list.
 */
public static void swapSprites(int a,int b)
{
Sprite sa,sb;
sa = (Sprite) list.elementAt(a);
sb = (Sprite) list.elementAt(b);
list.setElementAt(sa,b);
list.setElementAt(sb,a);
}
public static int sizeSprites()            { return list.size(); }
public static void clearSprites()
	{
	Sprite sp;
	for(int i=0;i<list.size();i++)
		{
		 sp = getSprite(i);
		 sp = null;
		}
	if(list.size() > 0) list.removeAllElements();
	}

public static void drawSprites(Graphics g)
	{
	Sprite sp;
	if(Def.getScreenState() == Def.TOPDOWN)  // draw in list order, skipping the first sprite
		{
		for(int i=1;i<list.size();i++) {
			sp = (Sprite) list.elementAt(i);
			if(sp.isVisible()) sp.draw(g);
			}
		}
	else
		{ if(list.size() > 0)
			{
			for(int i=list.size()-1;i>0;i--)
				{ sp = (Sprite) list.elementAt(i);
				if(sp.isVisible()) sp.draw(g);
				}
			}
		}
	}
}

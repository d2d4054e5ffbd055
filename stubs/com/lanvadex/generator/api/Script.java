/*
 * Stand-in for the native generator engine: a script is one movie, or one sprite
 * (DefineMovieClip) of its parent movie. Reading and writing SWF is handed to Flagstone
 * Transform. Commands are tags of code 49 holding the command string (UTF-8); external font
 * references are tags of code 52 holding a font file name.
 */
package com.lanvadex.generator.api;

import com.flagstone.transform.Background;
import com.flagstone.transform.DefineTag;
import com.flagstone.transform.DoAction;
import com.flagstone.transform.FrameLabel;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieAttributes;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieObject;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place;
import com.flagstone.transform.Place2;
import com.flagstone.transform.Place3;
import com.flagstone.transform.Remove;
import com.flagstone.transform.Remove2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.CoordTransform;
import com.flagstone.transform.movieclip.DefineMovieClip;
import com.flagstone.transform.sound.SoundStreamBlock;
import com.flagstone.transform.sound.SoundStreamHead;
import com.flagstone.transform.sound.SoundStreamHead2;
import com.flagstone.transform.sound.StartSound;
import com.flagstone.transform.text.DefineTextField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class Script extends GenObject
{
	private static final int kStringTag = 40;
	private static final int kCommandTag = 49;
	private static final int kFontTag = 52;

	private Movie mMovie;			// a movie's own, null for a sprite
	private Script mParent;			// the movie a sprite belongs to
	private DefineMovieClip mClip;	// a sprite's own, null for a movie
	private boolean mTemplate;
	private boolean mIsCommand;
	private boolean mIsProcessed;
	private Vector mScripts;
	private Hashtable mSprites;		// a movie's Scripts for its sprites, by identifier
	private Hashtable mFonts = new Hashtable();
	private Serial mSerial;

	public Script()
	{
	}

	private Script(Script parent, DefineMovieClip clip)
	{
		mParent = parent;
		mClip = clip;
	}

	/**
	 * Reads a movie from a file. With template true the command tags are left out of the movie
	 * writeBuffer writes.
	 */
	public void setFile(String path, boolean template) throws GeneratorApiException
	{
		InputStream in;
		try
		{
			in = new FileInputStream(path);
		}
		catch (IOException e)
		{
			throw new GeneratorApiException("cannot open " + path + ": " + e);
		}
		decode(in);
		mTemplate = template;
	}

	public void setBuffer(Buffer buffer) throws GeneratorApiException
	{
		decode(new ByteArrayInputStream(buffer.getBytes()));
		mTemplate = false;
	}

	private void decode(InputStream in) throws GeneratorApiException
	{
		Movie movie = new Movie();
		try
		{
			movie.decodeFromStream(in);
		}
		catch (Exception e)
		{
			throw new GeneratorApiException("cannot read movie: " + e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
		mMovie = movie;
		mScripts = null;
		mSprites = new Hashtable();
	}

	private Script movie()
	{
		return (mParent != null) ? mParent : this;
	}

	private List tags()
	{
		return (mClip != null) ? mClip.getObjects() : mMovie.getObjects();
	}

	private List movieTags()
	{
		return movie().mMovie.getObjects();
	}

	/**
	 * The tags of the given code in the list, in order.
	 */
	private static Vector findTags(List tags, int code)
	{
		Vector found = new Vector();
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof MovieObject && ((MovieObject)tag).getType() == code)
				found.addElement(tag);
		}
		return found;
	}

	/**
	 * The tag's body as a string, without a closing zero byte.
	 */
	private static String tagString(Object tag)
	{
		byte[] data = ((MovieObject)tag).getData();
		int length = data.length;
		if (length > 0 && data[length - 1] == 0)
			length--;
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	public int getCommandCount()
	{
		return findTags(tags(), kCommandTag).size();
	}

	public String getCommandString(int index)
	{
		return tagString(findTags(tags(), kCommandTag).elementAt(index));
	}

	public int getScriptCount()
	{
		return scripts().size();
	}

	public Script getScript(int index)
	{
		return (Script)scripts().elementAt(index);
	}

	/**
	 * A movie's scripts are its sprites that no sprite places; a sprite's are the sprites it
	 * places. Each sprite has one Script, so its processed flag holds wherever it is reached.
	 */
	private Vector scripts()
	{
		if (mScripts == null)
		{
			Script movie = movie();
			Hashtable placed = new Hashtable();
			if (mClip != null)
				placed = placedIdentifiers(tags());
			else
			{
				for (Iterator it = tags().iterator(); it.hasNext(); )
				{
					Object tag = it.next();
					if (tag instanceof DefineMovieClip)
						placed.putAll(placedIdentifiers(((DefineMovieClip)tag).getObjects()));
				}
			}
			mScripts = new Vector();
			for (Iterator it = movieTags().iterator(); it.hasNext(); )
			{
				Object tag = it.next();
				if (tag instanceof DefineMovieClip)
				{
					boolean isPlaced = placed.containsKey(Integer.valueOf(((DefineMovieClip)tag).getIdentifier()));
					if (isPlaced == (mClip != null))
						mScripts.addElement(movie.sprite((DefineMovieClip)tag));
				}
			}
		}
		return mScripts;
	}

	private Script sprite(DefineMovieClip clip)
	{
		Integer id = Integer.valueOf(clip.getIdentifier());
		Script script = (Script)mSprites.get(id);
		if (script == null)
		{
			script = new Script(this, clip);
			mSprites.put(id, script);
		}
		return script;
	}

	/**
	 * The identifiers the place tags of the list put on the display list.
	 */
	private static Hashtable placedIdentifiers(List tags)
	{
		Hashtable placed = new Hashtable();
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			int id = 0;
			if (tag instanceof Place)
				id = ((Place)tag).getIdentifier();
			else if (tag instanceof Place2)
				id = ((Place2)tag).getIdentifier();
			else if (tag instanceof Place3)
				id = ((Place3)tag).getIdentifier();
			if (id != 0)
				placed.put(Integer.valueOf(id), Boolean.TRUE);
		}
		return placed;
	}

	public boolean getIsCommand()
	{
		return mIsCommand;
	}

	public boolean getIsProcessed()
	{
		return mIsProcessed;
	}

	public void setIsProcessed(boolean processed)
	{
		mIsProcessed = processed;
	}

	/**
	 * Replaces {name} in the initial text of the text fields this script defines: every one for a
	 * movie, the ones it places for a sprite.
	 */
	public void applyContext(Context context)
	{
		Hashtable placed = (mClip != null) ? placedIdentifiers(tags()) : null;
		for (Iterator it = movieTags().iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof DefineTextField)
			{
				DefineTextField field = (DefineTextField)tag;
				if (field.getInitialText() != null
						&& (placed == null || placed.containsKey(Integer.valueOf(field.getIdentifier()))))
					field.setInitialText(context.apply(field.getInitialText()));
			}
		}
	}

	/**
	 * Adds the string as a tag of code 40 in the encoding, "System" meaning the platform's.
	 */
	public void addTag(String text, String encoding) throws GeneratorApiException
	{
		try
		{
			byte[] data = encoding.equals("System") ? text.getBytes() : text.getBytes(encoding);
			tags().add(new MovieObject(kStringTag, data));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new GeneratorApiException("unknown encoding " + encoding);
		}
	}

	/**
	 * Replaces the movie's background colour, or adds one (after the file attributes, which
	 * come first).
	 */
	public void insertBackgroundColor(Color color)
	{
		com.flagstone.transform.datatype.Color rgb = new com.flagstone.transform.datatype.Color(
				(color.mRGB >> 16) & 0xFF, (color.mRGB >> 8) & 0xFF, color.mRGB & 0xFF);
		List tags = movieTags();
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof Background)
			{
				((Background)tag).setColor(rgb);
				return;
			}
		}
		tags.add((tags.size() > 1 && tags.get(1) instanceof MovieAttributes) ? 2 : 1, new Background(rgb));
	}

	/**
	 * The number of the last frame, counting from 0.
	 */
	public int getLastFrame()
	{
		int frames = 0;
		for (Iterator it = tags().iterator(); it.hasNext(); )
		{
			if (it.next() instanceof ShowFrame)
				frames++;
		}
		return frames - 1;
	}

	/**
	 * The index of the ShowFrame that ends the frame, or the list's size when there is none.
	 */
	private static int frameEnd(List tags, int frame)
	{
		int index = 0;
		for (Iterator it = tags.iterator(); it.hasNext(); index++)
		{
			if (it.next() instanceof ShowFrame && frame-- == 0)
				return index;
		}
		return tags.size();
	}

	private Bounds frameSize()
	{
		return ((MovieHeader)movieTags().get(0)).getFrameSize();
	}

	public int getWidth()
	{
		return frameSize().getWidth();
	}

	public int getHeight()
	{
		return frameSize().getHeight();
	}

	public Rect getBounds()
	{
		Bounds size = frameSize();
		return new Rect(size.getMinX(), size.getMinY(), size.getMaxX(), size.getMaxY());
	}

	/**
	 * Inserts count empty frames after the frame, so what the frame shows stays on screen.
	 */
	public void insertFrames(int frame, int count) throws GeneratorApiException
	{
		List tags = tags();
		int index = Math.min(frameEnd(tags, frame) + 1, tags.size());
		for (int i = 0; i < count; i++)
			tags.add(index, ShowFrame.getInstance());
	}

	/**
	 * The object's frames become a new sprite, placed from startFrame to endFrame at the start
	 * matrix and named; layer 0 places it above everything. The context, when given, is applied
	 * to the object first. The object's definitions are copied in with new identifiers (their
	 * place and remove tags follow; references inside shapes, texts and buttons do not).
	 */
	public void insertObject(Script object, int startFrame, int layer, Matrix startMatrix,
			int endFrame, Matrix endMatrix, Context context, String name) throws GeneratorApiException
	{
		if (context != null)
			object.applyContext(context);
		List movieTags = movieTags();
		int offset = maxIdentifier(movieTags);
		List definitions = new ArrayList();
		List frames = new ArrayList();
		List objectTags = object.movieTags();
		for (int i = 1; i < objectTags.size(); i++)
		{
			MovieTag tag = (MovieTag)((MovieTag)objectTags.get(i)).copy();
			renumber(tag, offset);
			if (tag instanceof ShowFrame || tag instanceof Place || tag instanceof Place2
					|| tag instanceof Place3 || tag instanceof Remove || tag instanceof Remove2
					|| tag instanceof DoAction || tag instanceof FrameLabel || tag instanceof StartSound
					|| tag instanceof SoundStreamHead || tag instanceof SoundStreamHead2
					|| tag instanceof SoundStreamBlock)
				frames.add(tag);
			else if (!(tag instanceof Background))
				definitions.add(tag);
		}
		DefineMovieClip clip = new DefineMovieClip(Math.max(offset, maxIdentifier(definitions)) + 1, frames);
		definitions.add(clip);

		List tags = tags();
		if (layer == 0)
			layer = maxLayer(tags) + 1;
		Place2 place = Place2.show(clip.getIdentifier(), layer, 0, 0);
		place.setTransform(new CoordTransform(startMatrix.mXScale, startMatrix.mYScale, 0.0f, 0.0f,
				startMatrix.mXOffset, startMatrix.mYOffset));
		place.setName(name);
		int index = frameEnd(tags, startFrame);
		if (mClip == null)
		{
			tags.addAll(index, definitions);
			index += definitions.size();
		}
		else
			movieTags.addAll(movieTags.indexOf(mClip), definitions);
		tags.add(index, place);
		index = frameEnd(tags, endFrame + 1);
		if (index < tags.size())
			tags.add(index, new Remove2(layer));

		Script script = movie().sprite(clip);
		script.mIsCommand = true;
		if (mScripts != null)
			mScripts.addElement(script);
	}

	private static int maxIdentifier(List tags)
	{
		int max = 0;
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof DefineTag)
				max = Math.max(max, ((DefineTag)tag).getIdentifier());
		}
		return max;
	}

	private static int maxLayer(List tags)
	{
		int max = 0;
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof Place)
				max = Math.max(max, ((Place)tag).getLayer());
			else if (tag instanceof Place2)
				max = Math.max(max, ((Place2)tag).getLayer());
			else if (tag instanceof Place3)
				max = Math.max(max, ((Place3)tag).getLayer());
		}
		return max;
	}

	/**
	 * Moves the identifiers a tag defines or places up by the offset.
	 */
	private static void renumber(MovieTag tag, int offset)
	{
		if (tag instanceof DefineTag)
			((DefineTag)tag).setIdentifier(((DefineTag)tag).getIdentifier() + offset);
		if (tag instanceof DefineMovieClip)
		{
			for (Iterator it = ((DefineMovieClip)tag).getObjects().iterator(); it.hasNext(); )
				renumber((MovieTag)it.next(), offset);
		}
		else if (tag instanceof Place)
			((Place)tag).setIdentifier(((Place)tag).getIdentifier() + offset);
		else if (tag instanceof Place2 && ((Place2)tag).getIdentifier() != 0)
			((Place2)tag).setIdentifier(((Place2)tag).getIdentifier() + offset);
		else if (tag instanceof Place3 && ((Place3)tag).getIdentifier() != 0)
			((Place3)tag).setIdentifier(((Place3)tag).getIdentifier() + offset);
		else if (tag instanceof Remove)
			((Remove)tag).setIdentifier(((Remove)tag).getIdentifier() + offset);
	}

	public int getExternalFontCount()
	{
		return findTags(tags(), kFontTag).size();
	}

	public String getExternalFontFile(int index)
	{
		return tagString(findTags(tags(), kFontTag).elementAt(index));
	}

	/**
	 * Keeps the bytes of the external font the index names.
	 */
	public void loadExternalFontBuffer(int index, Buffer buffer) throws GeneratorApiException
	{
		mFonts.put(Integer.valueOf(index), buffer.getBytes());
	}

	public void setSerial(Serial serial)
	{
		mSerial = serial;
	}

	/**
	 * Writes the movie, without its command tags when it was read as a template.
	 */
	public Buffer writeBuffer() throws GeneratorApiException
	{
		Movie movie = movie().mMovie.copy();
		if (movie().mTemplate)
			removeCommands(movie.getObjects());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			movie.encodeToStream(out);
		}
		catch (Exception e)
		{
			throw new GeneratorApiException("cannot write movie: " + e);
		}
		Buffer buffer = new Buffer();
		buffer.write(out.toByteArray());
		return buffer;
	}

	private static void removeCommands(List tags)
	{
		for (Iterator it = tags.iterator(); it.hasNext(); )
		{
			Object tag = it.next();
			if (tag instanceof MovieObject && ((MovieObject)tag).getType() == kCommandTag)
				it.remove();
			else if (tag instanceof DefineMovieClip)
				removeCommands(((DefineMovieClip)tag).getObjects());
		}
	}

	/**
	 * Releasing a movie frees it and its sprites; a sprite belongs to its movie and stays.
	 */
	public void release()
	{
		if (mParent == null)
		{
			mMovie = null;
			mScripts = null;
			mSprites = null;
		}
	}
}

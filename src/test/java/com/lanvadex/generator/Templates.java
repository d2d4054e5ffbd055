package com.lanvadex.generator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieObject;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.Color;
import com.flagstone.transform.movieclip.DefineMovieClip;
import com.flagstone.transform.text.DefineTextField;

/**
 * Builds template movies for the tests with Flagstone Transform: text fields, command tags
 * (code 49), external font tags (code 52), sprites, and reads movies back.
 */
public class Templates {

	public static final int COMMAND_TAG = 49;
	public static final int FONT_TAG = 52;

	private final List<MovieTag> tags = new ArrayList<MovieTag>();
	private int width = 4000;
	private int height = 2000;
	private int nextId = 1;
	private int nextLayer = 1;

	/** A movie of width x height twips. */
	public Templates size(int twipsWide, int twipsHigh) {
		width = twipsWide;
		height = twipsHigh;
		return this;
	}

	public Templates background(int red, int green, int blue) {
		tags.add(new Background(new Color(red, green, blue)));
		return this;
	}

	/** A text field, placed on the stage, whose initial text is the given one. */
	public Templates text(String initialText) {
		tags.addAll(textField(nextId++, nextLayer++, initialText));
		return this;
	}

	/** A command tag holding the command string. */
	public Templates command(String command) {
		tags.add(commandTag(command));
		return this;
	}

	/** An external font reference naming a font file. */
	public Templates font(String fileName) {
		tags.add(new MovieObject(FONT_TAG, fileName.getBytes(StandardCharsets.UTF_8)));
		return this;
	}

	/** A sprite holding the command (if any) and a text field, placed on the stage. */
	public Templates sprite(String command, String initialText) {
		int fieldId = nextId++;
		List<MovieTag> inside = new ArrayList<MovieTag>();
		List<MovieTag> field = textField(fieldId, 1, initialText);
		tags.add(field.get(0));
		if (command != null) {
			inside.add(commandTag(command));
		}
		inside.add(field.get(1));
		inside.add(ShowFrame.getInstance());
		int spriteId = nextId++;
		tags.add(new DefineMovieClip(spriteId, inside));
		tags.add(Place2.show(spriteId, nextLayer++, 0, 0));
		return this;
	}

	public byte[] bytes() throws Exception {
		Movie movie = movie();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		movie.encodeToStream(out);
		return out.toByteArray();
	}

	public File write(File file) throws Exception {
		movie().encodeToFile(file);
		return file;
	}

	private Movie movie() {
		Movie movie = new Movie();
		MovieHeader header = new MovieHeader();
		header.setVersion(6);
		header.setFrameSize(new Bounds(0, 0, width, height));
		header.setFrameRate(12);
		header.setFrameCount(1);
		movie.add(header);
		for (MovieTag tag : tags) {
			movie.add(tag);
		}
		movie.add(ShowFrame.getInstance());
		return movie;
	}

	private static MovieTag commandTag(String command) {
		return new MovieObject(COMMAND_TAG, command.getBytes(StandardCharsets.UTF_8));
	}

	private static List<MovieTag> textField(int id, int layer, String initialText) {
		DefineTextField field = new DefineTextField(id);
		field.setBounds(new Bounds(0, 0, 2000, 400));
		field.setInitialText(initialText);
		List<MovieTag> list = new ArrayList<MovieTag>();
		list.add(field);
		list.add(Place2.show(id, layer, 0, 0));
		return list;
	}

	/** Decodes a movie. */
	public static Movie read(byte[] swf) throws Exception {
		Movie movie = new Movie();
		movie.decodeFromStream(new ByteArrayInputStream(swf));
		return movie;
	}

	/** Initial texts of every text field in the movie and its sprites. */
	public static List<String> texts(Movie movie) {
		List<String> texts = new ArrayList<String>();
		collect(movie.getObjects(), texts, null);
		return texts;
	}

	/** How many tags of the code stand in the movie and its sprites. */
	public static int count(Movie movie, int code) {
		List<Integer> codes = new ArrayList<Integer>();
		collect(movie.getObjects(), null, codes);
		int count = 0;
		for (int c : codes) {
			count += (c == code) ? 1 : 0;
		}
		return count;
	}

	private static void collect(List<MovieTag> list, List<String> texts, List<Integer> codes) {
		for (MovieTag tag : list) {
			if (tag instanceof DefineTextField && texts != null) {
				texts.add(((DefineTextField) tag).getInitialText());
			} else if (tag instanceof DefineMovieClip) {
				collect(((DefineMovieClip) tag).getObjects(), texts, codes);
			} else if (tag instanceof MovieObject && codes != null) {
				codes.add(((MovieObject) tag).getType());
			}
		}
	}
}

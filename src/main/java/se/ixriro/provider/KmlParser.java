/*
 * Imports one workout from a KML raw resource through the content provider, using SAX callbacks.
 * startDocument inserts an empty workout row and keeps its URI. startElement and endElement toggle
 * flags so that characters buffers only the text of when, coordinates, velocity and description
 * elements, and each closing tag parses that text into fields. Each closing Placemark inserts a
 * location row from the latest fields and adds to a running distance. endDocument then writes the
 * description, date, duration and distance to the workout row.
 */
package se.ixriro.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class KmlParser extends DefaultHandler {

	private Context context;
	private boolean parsingWhen = false;
	private boolean parsingCoordinates = false;
	private boolean parsingVelocity = false;
	private boolean parsingDescription = false;
	private Time startTime;
	private Time endTime;
	private String description;
	private double latitude;
	private double longitude;
	private double altitude;
	private float speed;
	private NumberFormat numberFormat;
	private StringBuffer textBuffer;
	private Uri workoutUri;
	private ContentValues values;
	private Pattern coordinatePattern;
	private float distance;
	private double lastLatitude;
	private double lastLongitude;

	public KmlParser(Context context) {
		this.context = context;
	}

	/**
	 * A parse error is printed and ends the import early; rows inserted before the failure are
	 * kept.
	 */
	public final void loadRawResource(int id) {
		InputStream stream = context.getResources().openRawResource(id);

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handler matches element local names, which only a namespace-aware parser reports
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// do not resolve external entities
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				// the parser does not support these features
			}
			reader.setContentHandler(this);

			reader.parse(new InputSource(new BufferedInputStream(stream)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		if (parsingWhen || parsingCoordinates || parsingVelocity || parsingDescription) {
			// SAX may deliver one element's text in several chunks, so the chunks are appended and
			// the buffer is emptied when the element closes.
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public final void endDocument() {
		ContentResolver resolver = context.getContentResolver();

		values.clear();
		values.put("description", description);
		// Assumes at least one when element was parsed, since startTime is only set there;
		// duration is the last timestamp minus the first, in milliseconds.
		values.put("date", startTime.toMillis(false));
		values.put("duration", endTime.toMillis(false) - startTime.toMillis(false));
		values.put("pause_duration", 0);
		values.put("distance", (int) distance);

		// workoutUri ends in the new row id, so the provider routes this to updateWorkout.
		resolver.update(workoutUri, values, null, null);
		resolver.notifyChange(workoutUri, null);
	}

	@Override
	public final void endElement(String uri, String localName, String name) {
		if (localName.equalsIgnoreCase("Placemark")) {
			values.clear();

			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("altitude", altitude);
			values.put("speed", speed);
			values.put("time", endTime.toMillis(true));
			// Accuracy 0 keeps these fixes under the 50 limit in WorkoutStore.calculateDistance.
			values.put("accuracy", 0.00f);

			// For .../running_workouts/12 this posts to .../running_workouts/12/locations, which
			// the provider stores with runningworkout_id 12.
			context.getContentResolver().insert(Uri.withAppendedPath(workoutUri, "locations"), values);

			float[] result = { 0 };

			// Skipped for the first Placemark, while lastLatitude is still 0, so result stays 0.
			if (lastLatitude != 0) {
				Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, result);
			}

			// Summed with fractions; endDocument drops the fraction of the total only, so three 10.7
			// segments give 32.
			distance += result[0];

			lastLatitude = latitude;
			lastLongitude = longitude;

		} else if (localName.equalsIgnoreCase("when")) {
			parsingWhen = false;

			try {
				endTime.parse3339(textBuffer.toString());
				// Only the first parsed time becomes the start; endTime is overwritten by every
				// later one.
				if (startTime == null) {
					startTime = new Time(endTime);
				}
			} catch (TimeFormatException e) {
				Log.e("Ixriro", "time cannot be parsed: " + textBuffer.toString());
			} finally {
				textBuffer.setLength(0);
			}
		} else if (localName.equalsIgnoreCase("coordinates")) {
			parsingCoordinates = false;

			try {
				Matcher matcher = coordinatePattern.matcher(textBuffer.toString());
				// The pattern accepts digits, dots and minus signs, so "-18.07,59.33,12.5" matches.
				// Text with spaces does not, and the previous fields are kept.
				if (matcher.matches()) {
					// KML lists longitude first, then latitude.
					longitude = Location.convert(matcher.group(1));
					latitude = Location.convert(matcher.group(2));
					// Altitude and velocity go through numberFormat, which reads KML's dot
					// decimals whatever the default locale.
					altitude = numberFormat.parse(matcher.group(3)).doubleValue();
				}
			} catch (ParseException e) {
				Log.e("Ixriro", "coordinates cannot be parsed: " + textBuffer.toString());
			} finally {
				textBuffer.setLength(0);
			}
		} else if (localName.equalsIgnoreCase("velocity")) {
			parsingVelocity = false;

			try {
				speed = numberFormat.parse(textBuffer.toString()).floatValue();
			} catch (ParseException e) {
				Log.e("Ixriro", "velocity cannot be parsed: " + textBuffer.toString());
			} finally {
				textBuffer.setLength(0);
			}
		} else if (localName.equalsIgnoreCase("description")) {
			parsingDescription = false;

			description = textBuffer.toString();
			textBuffer.setLength(0);
		}
	}

	@Override
	public final void startDocument() {
		coordinatePattern = Pattern.compile("([-0-9\\.]*),([-0-9\\.]*),([-0-9\\.]*)");
		values = new ContentValues();
		// Inserting null values creates a bare workout row; the returned URI carries its id, for
		// example .../running_workouts/12.
		workoutUri = context.getContentResolver().insert(WorkoutContentProvider.buildUri(context, "running_workouts"),
				null);
		numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(6);
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMinimumIntegerDigits(1);

		textBuffer = new StringBuffer();
		endTime = new Time();

		distance = 0;
		lastLongitude = 0;
		lastLatitude = 0;
		// Cleared so the first when of this document sets the start time.
		startTime = null;
		
	}

	@Override
	public final void startElement(String uri, String localName, String name, Attributes attributes) {
		if (localName.equalsIgnoreCase("when")) {
			parsingWhen = true;
		} else if (localName.equalsIgnoreCase("coordinates")) {
			parsingCoordinates = true;
		} else if (localName.equalsIgnoreCase("velocity")) {
			parsingVelocity = true;
		} else if (localName.equalsIgnoreCase("description")) {
			parsingDescription = true;
		}
	}
}

// Stand-in for the engine's side of the JNI calls: stubs/native/game_library.c reports every
// native call here as one line (the method's name, then its arguments; an array as its length),
// which is printed and kept for tests to read.
package com.talrolio.engine.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EngineCalls {

	public static final List<String> LINES = Collections.synchronizedList(new ArrayList<String>());

	static void report(String line)
	{
		System.out.println("engine: " + line);
		LINES.add(line);
	}

	public static void clear()
	{
		LINES.clear();
	}
}

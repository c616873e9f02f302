package com.garnotia.mikrotik;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: Robolectric has no print service, so the jobs handed to PrintManager are recorded here. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) { jobs.add(name + " " + attributes.getMediaSize().getLabel(null)); return null; }
}

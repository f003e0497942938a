package com.pelrarel.ignition.application.ota;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * What a device gives the app for the shared Documents folder, under Robolectric: the external
 * storage documents provider (its authority and its "primary:Documents" tree) answering the
 * documents contract that DocumentFile and DocumentsContract speak (a document, its children, a
 * new document, a file opened) from a real folder. Robolectric's resolver asks a provider in a form
 * that the framework's DocumentsProvider refuses, so this is a plain provider.
 */
public class DocumentsFolder extends ContentProvider
{
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String ROOT_ID = "primary:Documents";

    /** The documents contract's call and extra that make a document (hidden constants of DocumentsContract). */
    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String EXTRA_URI = "uri";

    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE };

    private File mFolder;

    /**
     * Registers the provider with its documents in folder.
     *
     * @return the tree of the Documents folder, as the folder picker hands it back
     */
    public static Uri serve(File folder)
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(DocumentsFolder.class).create(info).get().mFolder = folder;
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException
    {
        if (!documentId.equals(ROOT_ID) && !documentId.startsWith(ROOT_ID + "/"))
        {
            throw new FileNotFoundException(documentId);
        }
        return new File(mFolder, documentId.substring(ROOT_ID.length()));
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException
    {
        File file = file(documentId);
        if (!file.exists())
        {
            throw new FileNotFoundException(documentId);
        }
        String name = documentId.equals(ROOT_ID) ? ROOT_ID.substring(ROOT_ID.indexOf(':') + 1) : file.getName();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }

    /** A document (tree/T/document/D) or its children (tree/T/document/D/children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try
        {
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("children".equals(uri.getLastPathSegment()))
            {
                String[] names = file(documentId).list();
                for (String name : names != null ? names : new String[0])
                {
                    addRow(cursor, documentId + "/" + name);
                }
            }
            else
            {
                addRow(cursor, documentId);
            }
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
        return cursor;
    }

    /** A new document (a folder or an empty file) in a folder of the tree. */
    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        if (!METHOD_CREATE_DOCUMENT.equals(method))
        {
            throw new UnsupportedOperationException(method);
        }
        Uri parent = extras.getParcelable(EXTRA_URI);
        String documentId = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        try
        {
            File file = file(documentId);
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile())
            {
                throw new IllegalStateException("exists: " + documentId);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        ParcelFileDescriptor opened = ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        return new ParcelFileDescriptor(opened)
        {
            /**
             * Closes the file as a device does: Robolectric's own close needs java.io opened to it
             * (--add-opens java.base/java.io=ALL-UNNAMED), which the test JVM is not given.
             */
            @Override
            public void close() throws IOException
            {
                new FileInputStream(getFileDescriptor()).close();
            }
        };
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}

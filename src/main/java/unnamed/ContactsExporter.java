package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactsExporter {
    private String version;
    private String clientId;
    private String timestamp;

    private static final String headerLines[] = {
        "===============================================================",
        "RETINET Contact File Format                                    ",
        "==============================================================="
    };

    public ContactsExporter() {
        setVersion("1.0");
        setClientId("");
        setTimestamp("");
    }

    private String joinWords(final String a, final String b) {
        return String.format("%s %s", sanitize(a), sanitize(b)).trim().replaceAll("\\s+", " ");
    }

    private Transformer createTransformer()
    throws
        TransformerConfigurationException
    {
        final TransformerFactory transformerFactory = TransformerFactory.newInstance();
        final Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        return transformer;
    }

    private void appendSubjects(final Context context, final Document doc, final Element rootElement) {
        final Cursor cursor = queryNicknames(context);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String[] subject = queryNickname(context, cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                if (allEmpty(subject[0], "", subject[1])) {
                    // skip entries without nickname and category
                    continue;
                }
                final Element subjectElement = doc.createElement("Subject");
                rootElement.appendChild(subjectElement);
                subjectElement.setAttributeNode(createAttribute(doc, "id", "+id"));

                final Element typeElement = doc.createElement("Type");
                typeElement.appendChild(doc.createTextNode(StreamUtils.toXmlText(subject[1])));

                subjectElement.appendChild(typeElement);
                if (context.getString(R.string.location).equalsIgnoreCase(subject[1])) {
                    final Element firstnameElement = doc.createElement("Firstname");
                    firstnameElement.appendChild(doc.createTextNode(StreamUtils.toXmlText("")));

                    final Element locationElement = doc.createElement("Location");
                    locationElement.appendChild(doc.createTextNode(StreamUtils.toXmlText(subject[0])));

                    subjectElement.appendChild(firstnameElement);
                    subjectElement.appendChild(locationElement);
                } else {
                    final Element nameElement = doc.createElement("Firstname");
                    nameElement.appendChild(doc.createTextNode(StreamUtils.toXmlText(subject[0])));

                    subjectElement.appendChild(nameElement);
                }
                final Element lastnameElement = doc.createElement("Lastname");
                lastnameElement.appendChild(doc.createTextNode(StreamUtils.toXmlText("")));

                subjectElement.appendChild(lastnameElement);

            }
            cursor.close();
        }
    }

    private final boolean allEmpty(
        final String firstName,
        final String lastName,
        final String location)
    {
        return ((firstName == null || firstName.isEmpty())
            && (lastName == null || lastName.isEmpty())
            && (location == null || location.isEmpty()));
    }

    private String[] queryNickname(final Context context, final long contactId) {
        if (context == null) {
            return new String[0];
        }

        final Uri singleEntryUri = Uri.parse(NicknamesContentProvider.contentUri + "/" + contactId);
        final String projection[] = new String[] {
            "_id",
            "nickname",
            "category"
        };

        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(singleEntryUri, projection, null, null, null);
        if (cursor == null) {
            return new String[0];
        }

        String nickname = "";
        String category = "";

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                category = cursor.getString(cursor.getColumnIndex("category"));
            }
            cursor.close();
            return new String[] { sanitize(nickname), sanitize(category) };
        }
        cursor.close();

        return new String[0];
    }

    private Cursor queryNicknames(final Context context) {
        Cursor cursor = null;
        if (context != null) {
            cursor = context.getContentResolver().query(NicknamesContentProvider.contentUri, null, null, null, null);
            Log.d("ContactEntries", String.format("There are totally %d nickname contacts.", cursor.getCount()));
        }
        return cursor;
    }

    private Attr createAttribute(
        final Document doc,
        final String attributeName,
        final String attributeValue)
    {
        final Attr attributeNode = doc.createAttribute(attributeName);
        attributeNode.setValue(attributeValue);
        return attributeNode;
    }

    private void appendPersons(
        final Context context,
        final Document doc,
        final Element rootElement)
    {
        Cursor contactCursor = queryContacts(context);
        if (contactCursor != null && contactCursor.getCount() > 0) {
            while (contactCursor.moveToNext()) {
                final String[] contactName = queryContactName(
                        context, contactCursor.getLong(
                            contactCursor.getColumnIndex(ContactsContract.Contacts._ID)));
                if (allEmpty(contactName[0], "", contactName[1])) {
                    continue;
                }
                final Element personElement = doc.createElement("Person");
                rootElement.appendChild(personElement);

                personElement.setAttributeNode(createAttribute(doc, "id", "+id"));

                final Element nameElement = doc.createElement("Firstname");
                nameElement.appendChild(doc.createTextNode(StreamUtils.toXmlText(contactName[0])));
                personElement.appendChild(nameElement);

                final Element lastNameElement = doc.createElement("Lastname");
                lastNameElement.appendChild(doc.createTextNode(StreamUtils.toXmlText(contactName[1])));
                personElement.appendChild(lastNameElement);

                final Element locationElement = doc.createElement("Location");
                locationElement.appendChild(doc.createTextNode(StreamUtils.toXmlText(contactName[2])));
                personElement.appendChild(locationElement);
            }
            contactCursor.close();
        } else if (contactCursor != null) {
            contactCursor.close();
        }
    }

    // returns given and middle name, family name, and city with country
    private String[] queryContactName(final Context context, final long contactId) {
        if (context != null)
        {
            String firstName = "";
            String middleName = "";
            String lastName = "";

            // get first name, middle name, last name
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            uri = Uri.withAppendedPath(uri, Contacts.Data.CONTENT_DIRECTORY);

            final ContentResolver cr = context.getContentResolver();
            Cursor dataCursor = cr.query(
                uri, null, ContactsContract.Data.MIMETYPE + "=?",
                new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
            while (allEmpty(firstName, middleName, lastName) && dataCursor.moveToNext()) {
                firstName = dataCursor.getString(dataCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                middleName = dataCursor.getString(dataCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
                lastName = dataCursor.getString(dataCursor.getColumnIndex(StructuredName.FAMILY_NAME));
            }

            dataCursor.close();

            // get location: city and country
            dataCursor = cr.query(uri, null, ContactsContract.Data.MIMETYPE + "=?",
                new String[] { StructuredPostal.CONTENT_ITEM_TYPE }, null);
            String city = "";
            String country = "";
            while (dataCursor.moveToNext()) {
                city = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.CITY));
                country = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.COUNTRY));
            }
            dataCursor.close();

            return new String[] {
                joinWords(firstName, middleName),
                sanitize(lastName),
                joinWords(city, country)
            };
        }

        return new String[0];
    }

    private Cursor queryContacts(final Context context) {
        Cursor cursor = null;
        if (context != null && ImageUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            cursor = context.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
            Log.d("ContactEntries", String.format("There are totally %d contacts from address book.", cursor.getCount()));
        }
        return cursor;
    }

    private String sanitize(final String s) {
        return (s != null ? s.replaceAll("[^\\P{Punct}]+", " ")
                .replaceAll("[^\\u0000-\\uFFFF]", " ")
                .trim()
                .replaceAll("\\s+", "-") : "");
    }

    public ContactsExporter setVersion(final String version) {
        this.version = version;
        return this;
    }

    public InputStream toXmlStream(final Context context) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        Document document = null;
        try {
            document = docFactory.newDocumentBuilder().newDocument();
            for (final String header : headerLines) {
                document.appendChild(document.createComment(String.format(" %s ", header)));
            }

            final Element rootElement = document.createElement("Contacts");
            document.appendChild(rootElement);

            rootElement.setAttributeNode(createAttribute(
                    document, "version", version));

            final Element clientIdElement = document.createElement("ClientId");
            clientIdElement.appendChild(document.createTextNode(clientId));
            rootElement.appendChild(clientIdElement);

            final Element timestampElement = document.createElement("TimeStamp");
            timestampElement.appendChild(document.createTextNode(timestamp));
            rootElement.appendChild(timestampElement);

            if (ImageUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                appendPersons(context, document, rootElement);
            }

            appendSubjects(context, document, rootElement);

            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = new StreamResult(outputStream);
            Transformer transformer = createTransformer();
            transformer.transform(domSource, streamResult);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    public ContactsExporter setClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public ContactsExporter setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}

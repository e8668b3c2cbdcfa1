/*
 * Stores named string parameters as NameValue-encoded records in one record store and answers
 * lookups in layers: computed underscore keys, then a stored record, then an application property,
 * then the bundled config resource or the caller's default. Those last two are written back as
 * records, so later lookups hit the store. setValue inserts or overwrites the record for a name
 * and keeps four public flag fields in step. loadScript builds the start screen from a script
 * saved in the "menu" record stores, or from a bundled and possibly locale-specific resource, and
 * keeps the indexed strings that script carries. Device properties are probed under many key
 * prefixes, and the key that answered is cached per name.
 */
package bank;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ByteReader;
import unnamed.ProcessingException;
import unnamed.SmsSender;

public final class ParamStore
{
    /**
     * Mirrors of the HelpAlertButton, HelpString, HelpAlert and IsFavButton parameters, true only
     * when the stored text is exactly "true"; the constructor loads them and setValue updates them
     * on each write of those names.
     */
    public boolean helpAlertButton,helpString,helpAlert, favButton;
    /**
     * Public and replaceable: findRecordId reopens the store into this field after an unexpected
     * failure, so a handle copied earlier can go stale.
     */
    public RecordStore recordStore;
    private MIDlet midlet;
    /**
     * Cached "_res" text, loaded once by the constructor; getIndexedValue splits it on '|'.
     */
    private String resource = null;
    /**
     * Scratch result shared by lookupDeviceProperty and probeProperty: reset to "" before a search
     * and set by the probe that first returns a value, so after the search it names the key that
     * answered.
     */
    private static String foundKey;
    /**
     * Maps a requested device-property name to the full key that answered it, or to the name
     * itself when nothing answered, so the prefix search runs once per name.
     */
    private static Hashtable propertyCache = new Hashtable();
    /**
     * Integer id to text for ids read from the script; replaced by a new table in the constructor
     * and at the start of each loadScript.
     */
    private static Hashtable indexedValues;
    /**
     * Base name of the script stores: "menu" itself, or "menu_1", "menu_2" and so on under split
     * storage.
     */
    private static String storageName = "menu";

    /**
     * Throws if the store can't be opened or created, so no instance exists then.
     */
    public ParamStore(MIDlet j2meMIDlet) throws RecordStoreException
    {
        midlet = j2meMIDlet;
        indexedValues = new Hashtable();
        // Opening with create=true makes an empty store on first run.
        recordStore = RecordStore.openRecordStore("MOBILE_BANK_HALYK2_param_storage", true);
        // Each flag goes through the full lookup; when no record, app property or config entry has
        // it, the default is written as a record, so a first run seeds the store.
        helpAlertButton = getValueOrDefault("HelpAlertButton", "false").equals("true");
        helpAlert = getValueOrDefault("HelpAlert", "false").equals("true");
        helpString = getValueOrDefault("HelpString", "true").equals("true");
        favButton = getValueOrDefault("IsFavButton", "true").equals("true");
        // resource is still null during this call, so the "_res" shortcut in getValueOrDefault is
        // skipped and the value comes from the layered lookup; later "_res" reads return this
        // copy, which setValue does not refresh.
        resource = getValueOrDefault("_res", "");
        // Restores the four counters saved by saveCounters, with 0 as the parse fallback; while
        // running, getValueOrDefault serves them live from MBank, not from their records.
        MBank.smsCounter = MBank.parseInt(getValueOrDefault("_smsCounter", ""), 0);
        MBank.smsInCounter = MBank.parseInt(getValueOrDefault("_smsInCounter", ""), 0);
        MBank.smsOutCounter = MBank.parseInt(getValueOrDefault("_smsOutCounter", ""), 0);
        MBank.httpOutCounter = MBank.parseInt(getValueOrDefault("_httpOutCounter", ""), 0);
    }

    /**
     * With a null default, a miss returns null and writes no record.
     */
    public final String getValue(String name)
    {
        return getValueOrDefault(name, null);
    }

    /**
     * Catches every Exception from the whole lookup: an empty or null name (charAt fails) or a
     * store failure sets MBank.loadError and yields defaultValue.
     */
    public final String getValueOrDefault(String name, String defaultValue)
    {
        try
        {
            // Underscore keys are computed live; those not matched below fall through to the
            // stored lookup.
            if(name.charAt(0) == '_')
            {
                if(name.equals("_res") && resource != null)
                    return resource;
                // Counters come from MBank's live values, so their records only matter at
                // start-up.
                if(name.equals("_smsInCounter"))
                    return (new StringBuffer()).append("").append(MBank.smsInCounter).toString();
                if(name.equals("_smsOutCounter"))
                    return (new StringBuffer()).append("").append(MBank.smsOutCounter).toString();
                if(name.equals("_smsCounter"))
                    return (new StringBuffer()).append("").append(MBank.smsCounter).toString();
                if(name.equals("_httpOutCounter"))
                    return (new StringBuffer()).append("").append(MBank.httpOutCounter).toString();
                if(name.equals("_width"))
                    return (new StringBuffer()).append("").append(MBank.width).toString();
                if(name.equals("_acc"))
                    return (new StringBuffer()).append("").append(MBank.secondsSinceActivity()).toString();
                if(name.equals("_height"))
                    return (new StringBuffer()).append("").append(MBank.height).toString();
                if(name.equals("_ver"))
                    return "1121.801";
                if(name.equals("_builddate"))
                    return "260811";
                // Both report the same MBank flag: "_cellidsup" as On/Off and "_cellidflag" as the
                // tag "C" or "".
                if(name.equals("_cellidsup"))
                    return MBank.cellIdSupported ? "On" : "Off";
                if(name.equals("_cellidflag"))
                    return MBank.cellIdSupported ? "C" : "";
                // Four device properties joined with ':'; one that can't be found appends as the
                // text "null", e.g. "a:b:null:d".
                if(name.equals("_cellid"))
                    return (new StringBuffer()).append(lookupDeviceProperty("MCC")).append(":").append(lookupDeviceProperty("MNC")).append(":").append(lookupDeviceProperty("LAC")).append(":").append(lookupDeviceProperty("CellId")).toString();
                if(name.equals("_cellidpos"))
                    return (new StringBuffer()).append("C").append(lookupDeviceProperty("MCC")).append(":").append(lookupDeviceProperty("MNC")).append(":").append(lookupDeviceProperty("LAC")).append(":").append(lookupDeviceProperty("CellId")).toString();
                // Prefix match, so any name starting "_device" gets the platform name.
                if(name.startsWith("_device"))
                    return (new StringBuffer()).append("").append(getPlatformName()).toString();
                if(name.startsWith("_SeJp4"))
                    return (new StringBuffer()).append("").append(SmsSender.segmentCount).toString();
                // For "_prefix[arg]" keys the argument is the text between the prefix's '[' and
                // the final ']'; e.g. "_getProperty[microedition.locale]" reads
                // "microedition.locale", the substring from 13, the prefix length. Names ending
                // ']' that match none of these fall through to the stored lookup.
                if(name.endsWith("]"))
                {
                    String s;
                    if(name.startsWith("_getProperty["))
                        return (s = getSystemProperty(name.substring(13, name.length() - 1))) == null ? "_unknown_" : s;
                    if(name.startsWith("_getAnyProp["))
                        return (s = lookupDeviceProperty(name.substring(12, name.length() - 1))) == null ? "_unknown_" : s;
                    if(name.startsWith("_getAppProperty["))
                    {
                        name = name.substring(16, name.length() - 1);
                        try
                        {
                            // Asks MBank.instance, not the midlet field, and maps any Throwable to
                            // "_unknown_".
                            s = MBank.instance.getAppProperty(name);
                        }
                        catch(Throwable t)
                        {
                            s = null;
                        }
                        return s == null ? "_unknown_" : s;
                    }
                    if(name.startsWith("_checkClass["))
                        return (new StringBuffer()).append("").append(classExists(name.substring(12, name.length() - 1))).toString();
                    // The bound is parsed from the brackets, falling back to 8; e.g. "_random[x]"
                    // uses 8.
                    if(name.startsWith("_random["))
                        return (new StringBuffer()).append("").append(MBank.random(MBank.parseInt(name.substring(8, name.length() - 1), 8))).toString();
                    if(name.equals("_Memory[free]"))
                    {
                        // Collect first so free memory counts reclaimable garbage. free, total and
                        // storage are divided by 1024, while storageavl and params are the record
                        // store's own byte counts.
                        MBank.runtime.gc();
                        return (new StringBuffer()).append("").append(MBank.runtime.freeMemory() / 1024L).toString();
                    }
                    if(name.equals("_Memory[total]"))
                        return (new StringBuffer()).append("").append(MBank.runtime.totalMemory() / 1024L).toString();
                    if(name.equals("_Memory[storage]"))
                        return (new StringBuffer()).append("").append(MBank.storageSize / 1024).toString();
                    // Goes through MBank.params, not this instance.
                    if(name.equals("_Memory[storageavl]"))
                        return (new StringBuffer()).append("").append(MBank.params.recordStore.getSizeAvailable()).toString();
                    if(name.equals("_Memory[params]"))
                        return (new StringBuffer()).append("").append(MBank.params.recordStore.getSize()).toString();
                    if(name.equals("_Memory[data]"))
                        return (new StringBuffer()).append("").append(MBank.dataSize()).toString();
                }
            }
            int index;
            // A stored record wins over app properties and config; a record that fails to decode
            // is passed over for the later layers.
            if((index = findRecordId(name)) != -1)
            {
                try
                {
                    byte record[] = recordStore.getRecord(index);
                    NameValue nameValue = new NameValue(this, record);
                    return nameValue.value;
                }
                catch(Exception _ex) { }
            }
            String s1;
            // An app property is returned without being stored.
            if((s1 = midlet.getAppProperty(name)) != null)
                return s1;
            // The config or default value is written back so the next lookup finds the record;
            // when config lacks the name, the first non-null default supplied for it thus becomes
            // its value for later callers with other defaults.
            if((s1 = readConfigValue(name)) == null && defaultValue != null)
            {
                storeRecord(name, defaultValue);
                return defaultValue;
            }
            if(s1 != null)
                storeRecord(name, s1);
            return s1;
        }
        catch(Exception exception1)
        {
            // Failure flag for the rest of the app; the caller just sees defaultValue.
            MBank.loadError = true;
        }
        return defaultValue;
    }

    /**
     * Only an Exception from Class.forName, such as ClassNotFoundException, maps to false.
     */
    public static boolean classExists(String className)
    {
        try
        {
            Class.forName(className);
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Tries the name as given, then lower-cased, then upper-cased, the whole key being converted:
     * "com.x.CellId" is also tried as "com.x.cellid" and "COM.X.CELLID". Any Throwable gives null.
     */
    private static String lookupProperty(String name)
    {
        try
        {
            String value;
            if((value = probeProperty(name)) == null)
                if((value = probeProperty(name.toLowerCase())) == null)
                    value = probeProperty(name.toUpperCase());
            return value;
        }
        catch(Throwable throwable)
        {
        }
        return null;
    }

    /**
     * On a cache hit only the remembered key is read, so the value is fresh but the prefix search
     * is not repeated; a name that once found nothing is read later only under its bare form.
     */
    public static String lookupDeviceProperty(String name)
    {
    	String value;

        if(propertyCache.containsKey(name))
        {
            String cachedKey = (String)propertyCache.get(name);
            return getSystemProperty(cachedKey);
        }
            // Reset so the key recorded below is the one that answered this search, not an earlier
            // one.
            foundKey = "";
            // Bare name first, then vendor-specific prefixes, then "device." and "microedition.";
            // the first non-null value stops the chain.
            if((value = lookupProperty(name)) == null)
                value = lookupProperty((new StringBuffer()).append("com.nokia.mid.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("phone.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.nokia.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.nokia.net.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.siemens.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.siemens.net.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.sonyericsson.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.sonyericsson.net.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.samsung.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.motorola.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.motorola.net.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("com.sagem.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("device.").append(name).toString());
            if(value == null)
                value = lookupProperty((new StringBuffer()).append("microedition.").append(name).toString());
            // Remember the answering key, or the bare name after a full miss.
            if(value == null)
                propertyCache.put(name, name);
            else
                propertyCache.put(name, foundKey);
        return value;
    }

    /**
     * Records the key in foundKey only when it gives a value, so failed probes leave the last hit
     * in place.
     */
    private static String probeProperty(String name)
    {
        try
        {
            String s;
            if((s = getSystemProperty(name)) != null)
                foundKey = name;
            return s;
        }
        catch(Throwable throwable)
        {
        }
        return null;
    }

    /**
     * Null name, a missing property and any Throwable, such as a security refusal, all give null.
     */
    public static String getSystemProperty(String name)
    {
        if(name == null)
            return null;
        try
        {
            return System.getProperty(name);
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    /**
     * Builds a short platform label: prefers microedition.platform, else manufacturer plus model,
     * tags a guessed vendor onto a generic label, abbreviates known phrases and caps the length.
     */
    public static String getPlatformName()
    {
        String s;
        String platform = probeProperty("microedition.platform");
        // Never null: a missing part appends as the text "null", so "nullnull" means neither was
        // found.
        String makerModel = (new StringBuffer()).append("").append(probeProperty("device.manufacturer")).append(probeProperty("device.model")).toString();
        // The maker/model text is used when the platform property is absent, or when it holds
        // something and is longer than the platform text; e.g. platform "AB" against "MakerModel"
        // picks "MakerModel".
        s = platform == null || (!makerModel.equals("nullnull") && platform.length() < makerModel.length()) ? makerModel : platform;
        // Unknown platform: prefix it with a vendor guessed from the available classes
        if(s == null || s != null && (s.toLowerCase().equals("j2me") || s.trim().equals("") || s.length() < 2))
        {
            if(s == null)
                s = ".J2ME";
            else
                s = (new StringBuffer()).append('.').append(s).toString();
            // The first vendor needs its one probe class; failing that, if any of the ten classes
            // in the next test loads, the else branch tags that vendor, and only when none load
            // are the five classes of the last vendor tried. With no match the label keeps just
            // its leading '.'.
            if(classExists("com.siemens.mp.lcdui.Image"))
                s = (new StringBuffer()).append(".Siemens").append(s).toString();
            else
            if(!classExists("com.motorola.phonebook.PhoneBookRecord") && !classExists("com.motorola.Dialer") && !classExists("com.motorola.phone.Dialer") && !classExists("com.motorola.graphics.j3d.Light") && !classExists("com.motorola.lwt.ComponentScreen") && !classExists("com.motorola.game.GameScreen") && !classExists("com.motorola.funlight.FunLight") && !classExists("com.motorola.multimedia.Lighting") && !classExists("com.motorola.io.ConnectorEvent") && !classExists("com.motorola.extensions.ScalableJPGImage"))
            {
                if(classExists("com.samsung.util.AudioClip") || classExists("com.samsung.util.LCDLight") || classExists("com.samsung.util.SM") || classExists("com.samsung.util.SMS") || classExists("com.samsung.util.Vibration"))
                    s = (new StringBuffer()).append(".Samsung").append(s).toString();
            } else
                s = (new StringBuffer()).append(".Motorola").append(s).toString();
        }
        // '|' becomes '/' and the listed phrases shrink case-insensitively, e.g. "sw_platform=X"
        // to "pX" and "Configuration" to "C".
        s = replaceIgnoreCase(s.replace('|', '/'), "sw_platform_version=", "pv");
        s = replaceIgnoreCase(s, "sw_platform=", "p");
        s = replaceIgnoreCase(s, "java_build_version=", "j");
        s = replaceIgnoreCase(s, "Profile", "P");
        s = replaceIgnoreCase(s, "Configuration", "C");
        // Text longer than 35 chars is cut to its first 34.
        if(s.length() > 35)
            s = s.substring(0, 34);
        return (new StringBuffer()).append("").append(s).toString();
    }

    /**
     * Finds matches in an upper-cased copy and edits that copy and text in step, so positions
     * found in the copy apply to text. Search resumes just past each inserted replacement, so a
     * replacement is not matched again. Example: "CLDC Configuration" with target "Configuration"
     * matches at 5 and gives "CLDC C"; the next start, 6, is past the end bound, so the loop
     * stops.
     */
    private static String replaceIgnoreCase(String text, String target, String replacement)
    {
        String upperText = text.toUpperCase();
        String upperTarget = target.toUpperCase();
        int i = 0;
        int index;
        for(; i <= upperText.length() - upperTarget.length() && (index = upperText.indexOf(upperTarget, i)) != -1; i = index + replacement.length())
        {
            upperText = (new StringBuffer()).append(upperText.substring(0, index)).append(replacement).append(upperText.substring(index + upperTarget.length())).toString();
            text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + upperTarget.length())).toString();
        }

        return text;
    }

    /**
     * Scans the bundled config resource: a count, then name/value string pairs, stopping at the
     * first name equal to key and skipping each other value. A number, null or processing failure
     * gives null, as does a missing name.
     */
    private static String readConfigValue(String key)
    {

        try
        {
            ByteReader reader = MBank.openResource("/config.bin");
            String value = null;
            int count = reader.readLength();
            for(int idx = 0; idx < count && value == null; idx++)
            {
                String name;
                if((name = reader.readString()).equals(key))
                    value = reader.readString();
                else
                    reader.readString();
            }

            reader.close();
            return value;
        }
        catch(NumberFormatException _ex) { }
        catch(NullPointerException _ex) { }
        catch(ProcessingException _ex) { }
        return null;
    }

    /**
     * Appends without looking for an existing record; getValueOrDefault calls it only after
     * findRecordId missed. Store errors are dropped.
     */
    private void storeRecord(String name, String value)
    {
        byte record[] = new byte[0];
        try
        {
            record = (new NameValue(this, name, value)).toBytes();
        }
        catch (ProcessingException processingException)
        {
        }
        try
        {
            recordStore.addRecord(record, 0, record.length);
        }
        catch (RecordStoreException recordstoreexception)
        {
            return;
        }
        return;
    }

    /**
     * Writes one record per name: the existing record is overwritten, else one is added. A null
     * value is stored as "". Every failure ends the call silently.
     */
    public final void setValue(String name, String value)
    {
        if(name == "_pinu")
            System.out.println("MegaError!!!");
        try
        {
            if(value == null)
                value = "";
            byte record[];
            // Keep the public flags in step with the record being written.
            if(name.charAt(0) == 'H')
            {
                if(name.equals("HelpAlertButton"))
                    helpAlertButton = value.equals("true");
                if(name.equals("HelpAlert"))
                    helpAlert = value.equals("true");
                if(name.equals("HelpString"))
                    helpString = value.equals("true");
            }
            if(name.charAt(0) == 'I' && name.equals("IsFavButton"))
                favButton = value.equals("true");
            // Each write of a name ending "_count" bumps Counters.countUpdates.
            if(name.endsWith("_count"))
                Counters.countUpdates++;
            // Another language drops the stored script, so the next loadScript reads its bundled one.
            if(name.equals("_locale") && !value.equals(getValueOrDefault(name, "")))
                saveBytes(new byte[0]);
            try
            {
                record = (new NameValue(this, name, value)).toBytes();
            }
            catch (ProcessingException processingException)
            {
                return;
            }
            int i;
            // -1 means no record carries this name yet.
            if((i = findRecordId(name)) == -1)
                try
                {
                    recordStore.addRecord(record, 0, record.length);
                }
                catch (RecordStoreException recordstoreexception1)
                {
                    return;
                }
            else
                try
                {
                    recordStore.setRecord(i, record, 0, record.length);
                }
                catch (RecordStoreException recordstoreexception)
                {
                    return;
                }
        }
        catch (Exception exception1)
        {
            return;
        }
        return;
    }

    /**
     * Counters are saved first, while the store is still open. MIDP keeps a store open until
     * closeRecordStore has been called once per open, so it is called until it throws.
     */
    public final void close()
    {
        saveCounters();
        try
        {
            for(;;)
                recordStore.closeRecordStore();
        }
        catch(RecordStoreException _ex) { }
    }

    /**
     * Returns the ID of the first record the RecordMatcher accepts for name, or -1. A null store
     * field, a null enumeration or the three listed exceptions give -1 at once; any other failure
     * records free space, closes the store and falls through to a reopen and a scan by decoded
     * name.
     */
    private int findRecordId(String name)
    {
        int i = 0;
        try
        {
            if(recordStore == null)
                return -1;
            try
            {
                RecordEnumeration recordenumeration;
                if((recordenumeration = recordStore.enumerateRecords(new RecordMatcher(this, name), null, false)) == null)
                    return -1;
                if(recordenumeration.hasNextElement())
                    return recordenumeration.nextRecordId();
                return -1;
            }
            catch(NullPointerException _ex)
            {
                return -1;
            }
            catch(RecordStoreNotOpenException _ex)
            {
                return -1;
            }
            catch(InvalidRecordIDException _ex) { }
            return -1;
        }
        catch(Exception _ex)
        {
            try
            {
                MBank.updateFreeSpace(recordStore.getSizeAvailable());
                recordStore.closeRecordStore();
            }
            catch(Exception _ex2) { }
        }
        // The store failed: reopen it and search it again
        try
        {
            // Assigns the field, so later calls use the new handle.
            recordStore = RecordStore.openRecordStore("MOBILE_BANK_HALYK2_param_storage", true);
            i = 0;
            do
            {
                if(i >= recordStore.getNumRecords())
                    break;
                try
                {
                    // Records here are only added, never deleted, so their IDs run from 1.
                    int id = i + 1;
                    NameValue nameValue = new NameValue(this, recordStore.getRecord(id));
                    if(nameValue.name.equals(name))
                        return id;
                }
                catch(Exception _ex3) { }
                i++;
            } while(true);
        }
        catch(RecordStoreException _ex)
        {
            return -1;
        }
        return -1;
    }

    /**
     * Returns the script's start screen, or null when no script can be read or it is cut short. A
     * script saved by saveBytes wins over bundled resources; a saved empty one counts as none.
     */
    public final ListScreen loadScript(ScreenView screen) throws ProcessingException
    {
        ByteReader reader = null;
        try
        {
            // Reset so a reload drops entries and strings from the previous script.
            indexedValues = new Hashtable();
            Localizer.reset();
            byte stored[] = readStorageChunks();
            if(stored == null || stored.length == 0)
            {
                // Both lookups may seed records with their defaults.
                String scriptsStorage = getValueOrDefault("_scriptsStorage", "/scripts.bin");
                String locale = getValueOrDefault("_locale", "");
                int i;
                // The locale goes before the first '.', e.g. "/scripts.bin" with locale "en" opens
                // "/scripts_en.bin"; a name with no '.' drops the locale.
                if((i = scriptsStorage.indexOf(".")) < 0)
                {
                    i = scriptsStorage.length();
                    locale = "";
                }
                if(!locale.equals(""))
                {
                    String localeStorage = (new StringBuffer()).append(scriptsStorage.substring(0, i)).append("_").append(locale).append(scriptsStorage.substring(i)).toString();
                    try
                    {
                        reader = MBank.openResource(localeStorage);
                    }
                    catch(Exception _ex)
                    {
                        reader = null;
                    }
                    // A found localized script is copied to storage unless the locale is "hw" in
                    // any case, so the next load reads it from there; the resource is then
                    // reopened because reading it used up the stream. A failed save is ignored.
                    if(reader != null && !"hw".equals(locale.toLowerCase()))
                    {
                        byte script[] = reader.readBytes(reader.available());
                        try
                        {
                            saveBytes(script);
                        }
                        catch(Exception _ex) { }
                        reader.close();
                        reader = MBank.openResource(localeStorage);
                    }
                    // Fallbacks: the configured name, then "/scripts.bin".
                    if(reader == null)
                        reader = MBank.openResource(scriptsStorage);
                    if(reader == null)
                        reader = MBank.openResource("/scripts.bin");
                } else
                if((reader = MBank.openResource(scriptsStorage)) == null)
                    return null;
            } else
            {
                reader = new ByteReader(new ByteArrayInputStream(stored));
            }
            if(reader == null)
                return null;
            // Script layout: the start screen, a count and that many more screens, then optionally
            // indexed entries and localized strings, each section read only if bytes remain.
            ListScreen startScreen = (ListScreen)BaseScreen.createFrom(reader, screen);
            int numScreen = reader.readLength();
            for(int j = 0; j < numScreen; j++)
                BaseScreen.createFrom(reader, null);

            if(reader.available() > 0)
            {
                int numEntries = reader.readLength();
                for(int j = 0; j < numEntries; j++)
                {
                    // Each entry is an id then its text; a repeated id keeps the later text.
                    int entryId = reader.readLength();
                    String entryText = reader.readString();
                    indexedValues.put(new Integer(entryId), entryText);
                }

            }
            if(reader.available() > 0)
            {
                Localizer.loadStrings(reader);

                String defValue = null;
                // Copies $init1 to $init19 from the localized strings into parameters, writing
                // only those that differ from the stored value.
                for(int i = 1; i < 20; i++)
                    if((defValue = Localizer.lookupWithDefault((new StringBuffer()).append("$init").append(i).toString(), null)) != null)
                    {
                        String key = (new StringBuffer()).append("$init").append(i).toString();
                        if(!defValue.equals(getValueOrDefault(key, null)))
                            setValue(key, defValue);
                    }
            }
            return startScreen;
        }
        catch(NumberFormatException _ex) { }
        catch(NullPointerException _ex) { }
        finally
        {
            // Closes whichever reader is current, including the reopened localized one.
            if(reader != null)
                reader.close();
        }
        return null;
    }

    /**
     * Ids below 10 come from the "$init<id>" parameter, else the id-th '|'-separated field of
     * resource, counted from 1; ids from 10 up come from the table loadScript filled. A miss gives
     * defaultValue.
     */
    public final String getIndexedValue(int id, String defaultValue)
    {
        String s1;

        if(id < 10)
        {
            if(MBank.params != null)
                s1 = MBank.params.getValueOrDefault((new StringBuffer()).append("$init").append(id).toString(), null);
            else
                s1 = null;
            if(s1 != null)
                return s1;

            // The resource holds '|'-separated values, picked by their 1-based position
            int j = 0;
            int k = 0;
            // Example: resource "a|b|c" with id 2 passes "a" (j moves from 0 to 2) and returns
            // "b"; id 3 takes "c" up to the end; id 4 or 0 runs out of fields and returns the
            // default.
            do
            {
                if(j < 0)
                    break;
                k++;
                int l = resource.indexOf('|', j);
                if(k == id)
                {
                    if(l == -1)
                        l = resource.length();
                    return resource.substring(j, l);
                }
                if(l == -1)
                    break;
                j = l + 1;
            } while(true);
            return defaultValue;
        }
        Integer intId = new Integer(id);
        if(!indexedValues.containsKey(intId))
            return defaultValue;
        else
            return (String)indexedValues.get(intId);
    }

    /**
     * Without split storage, the whole array goes to the "menu" store. Storage errors are rethrown
     * either way.
     */
    public static void saveBytes(byte data[]) throws RecordStoreException
    {
        if(!MBank.splitStorage)
        {
            try
            {
                RecordStore recordstore;
                MBank.writeRecord(recordstore = RecordStore.openRecordStore(storageName, true), data);
                MBank.updateFreeSpace(recordstore.getSizeAvailable());
                recordstore.closeRecordStore();
            }
            catch(RecordStoreException _ex)
            {
                throw _ex;
            }
            return;
        }
        // Split storage: the data goes into numbered stores of at most 5000 bytes each
        try
        {
            // i is the chunk size, l the bytes still to save, i1 the number of the current store.
            int i = 5000;
            int l = data.length;
            int i1 = 0;
            RecordStore recordstore1;
            // Chunk k lands as record 1 of "menu_k". Example: 12000 bytes give 5000, 5000 and 2000
            // in menu_1..menu_3. data.length - l is the offset of the bytes still unsaved.
            for(; l > 0; l -= i)
            {
                i1++;
                // The last chunk shrinks to what remains.
                if(l < i)
                    i = l;
                // A store that already holds a chunk keeps it as record 1 and overwrites it; a
                // fresh store gets its first added record as ID 1.
                if((recordstore1 = RecordStore.openRecordStore((new StringBuffer()).append(storageName).append("_").append(i1).toString(), true)).getNumRecords() > 0)
                    recordstore1.setRecord(1, data, data.length - l, i);
                else
                    recordstore1.addRecord(data, data.length - l, i);
                recordstore1.closeRecordStore();
            }

            // The store after the last chunk is deleted, so readStorageChunks stops there even if a
            // longer older copy left further stores, and a later longer copy makes it afresh with
            // its chunk as record 1. An empty array deletes menu_1, which later reads back as
            // nothing saved.
            String s = (new StringBuffer()).append(storageName).append("_").append(++i1).toString();
            // Opened with create first so deleteRecordStore can't fail for a missing store, and
            // closed since an open store can't be deleted.
            RecordStore.openRecordStore(s, true).closeRecordStore();
            RecordStore.deleteRecordStore(s);
        }
        catch(RecordStoreException recordstoreexception)
        {
            throw recordstoreexception;
        }
    }

    /**
     * Opening with create=true makes an empty store the first time, which yields null.
     */
    private static byte[] readStorage()
    {
        try
        {
            RecordStore recordstore;
            // Only record 1 is read; it holds the whole script.
            byte data[] = (recordstore = RecordStore.openRecordStore(storageName, true)).getNumRecords() > 0 ? recordstore.getRecord(1) : null;
            MBank.updateFreeSpace(recordstore.getSizeAvailable());
            recordstore.closeRecordStore();
            return data;
        }
        catch(RecordStoreException _ex) { }
        return null;
    }

    private static byte[] readStorageChunks()
    {
        // Split storage rebuilds the script from chunks; otherwise the single "menu" store is
        // read.
        if(!MBank.splitStorage)
            return readStorage();
        int i = 0;
        int k = 0;
        try
        {
            // First pass: opens menu_1, menu_2 and on without creating, summing record-1 sizes
            // until a store is missing or lacks record 1; i then is one past the last chunk.
            for(;;)
            {
                i++;
                RecordStore recordstore1 = RecordStore.openRecordStore((new StringBuffer()).append(storageName).append("_").append(i).toString(), false);
                k += recordstore1.getRecordSize(1);
                recordstore1.closeRecordStore();
            }
        }
        catch(InvalidRecordIDException _ex) { }
        catch(RecordStoreNotFoundException _ex) { }
        catch(RecordStoreException _ex)
        {
            return null;
        }
        // i of 1 means not even menu_1 held a chunk.
        if(i <= 1)
            return null;
        try
        {
            byte data[] = new byte[k];
            int j = 0;
            // Second pass copies each record 1 at the running offset; getRecord returns the bytes
            // copied. Example: chunks of 5000, 5000 and 2000 stop the first pass at i 4 with k
            // 12000 and land at offsets 0, 5000 and 10000.
            for(int l = 1; l < i; l++)
            {
                RecordStore recordstore;
                j += (recordstore = RecordStore.openRecordStore((new StringBuffer()).append(storageName).append("_").append(l).toString(), true)).getRecord(1, data, j);
                recordstore.closeRecordStore();
            }

            return data;
        }
        catch(RecordStoreException _ex)
        {
            return null;
        }
    }

    /**
     * Writes the four MBank counters as decimal text through setValue; close calls it before
     * closing the store.
     */
    public final void saveCounters()
    {
        setValue("_smsCounter", (new StringBuffer()).append("").append(MBank.smsCounter).toString());
        setValue("_smsInCounter", (new StringBuffer()).append("").append(MBank.smsInCounter).toString());
        setValue("_smsOutCounter", (new StringBuffer()).append("").append(MBank.smsOutCounter).toString());
        setValue("_httpOutCounter", (new StringBuffer()).append("").append(MBank.httpOutCounter).toString());
    }
    
}

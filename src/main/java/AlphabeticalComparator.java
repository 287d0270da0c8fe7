/*
 * Sorts record-store entries by decoding both byte arrays to strings, lowercasing them and mapping
 * the comparison's sign to the RecordComparator constants.
 */
import javax.microedition.rms.RecordComparator;

/**
 * Orders records alphabetically, ignoring case.
 */
final class AlphabeticalComparator implements RecordComparator {

    public int compare(byte[] rec1, byte[] rec2) {
        int order = new String(rec1).toLowerCase().compareTo(new String(rec2).toLowerCase());
        if (order < 0) return RecordComparator.PRECEDES;
        if (order > 0) return RecordComparator.FOLLOWS;
        return RecordComparator.EQUIVALENT;
    }
}

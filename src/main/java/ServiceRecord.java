/**
 * One service record: 7 fields "id|name|maxlen|data1|data2|data3|description" (built-in records,
 * update lines) or 8 fields "id|name|maxlen|url|data1|data2|data3|description" (added by the form).
 */
final class ServiceRecord {
    private String[] fields = new String[8];

    public ServiceRecord(ServiceStore store, String record) {
        int count = 0;
        int start = 0;
        while (count < 7) {
            int end = record.indexOf('|', start);
            if (end == -1) break;
            fields[count++] = record.substring(start, end);
            start = end + 1;
        }
        fields[count++] = record.substring(start);
        // with 7 fields there is no URL: the data fields move up one place
        if (count == 7) {
            for (int i = 7; i > 3; i--) fields[i] = fields[i - 1];
            fields[3] = "";
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) fields[i] = "";
        }
    }

    public String getId() {
        return fields[0];
    }

    public String getName() {
        return fields[1];
    }

    public int getLength() {
        try {
            return Integer.parseInt(fields[2].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getData1() {
        return fields[4];
    }

    public String getData2() {
        return fields[5];
    }

    public String getData3() {
        return fields[6];
    }

    public String getDescription() {
        return fields[7];
    }
}

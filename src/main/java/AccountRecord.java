/**
 * One account record: name, service, data 1, data 2 and data 3, one per line.
 */
final class AccountRecord {
    private String[] fields = {"", "", "", "", ""};

    public AccountRecord(AccountManager manager, String record) {
        int start = 0;
        for (int i = 0; i < 4; i++) {
            int end = record.indexOf('\n', start);
            if (end == -1) {
                fields[i] = record.substring(start);
                return;
            }
            fields[i] = record.substring(start, end);
            start = end + 1;
        }
        // data 3 is last and keeps the rest
        fields[4] = record.substring(start);
    }

    public String getAccountName() {
        return fields[0];
    }

    public String getServiceName() {
        return fields[1];
    }

    public String getArea1() {
        return fields[2];
    }

    public String getArea2() {
        return fields[3];
    }

    public String getArea3() {
        return fields[4];
    }
}

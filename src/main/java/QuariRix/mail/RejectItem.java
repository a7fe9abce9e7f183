/*
 * Holds one reject-list entry: its row index, whether it names an email address or a domain, the
 * from string and a time value. toInt and setType are the two directions of the mapping between
 * type and code (EMAIL 0, DOMAIN 1), so they must change together.
 */
package QuariRix.mail;

public class RejectItem {
    public static enum EType { EMAIL, DOMAIN };
    
    int m_nIdx;
    EType m_Type;
    String m_strFrom;
    int m_nTime;
    
    /**
     * The from string stays null until setFrom is called.
     */
    public RejectItem() {
        m_nIdx = -1;
        m_Type = EType.EMAIL;
        m_nTime = 0;
    }
    
    public RejectItem(int nIdx, int nType, String strFrom, int nTime) throws Exception {
        m_nIdx = nIdx;
        setType(nType);
        m_strFrom = strFrom;
        m_nTime = nTime;
    }
    
    public int getIdx() { return m_nIdx; }
    
    /**
     * Every value other than DOMAIN, including null, maps to 0.
     */
    static int toInt(EType type) {
        if (type == EType.DOMAIN) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Any code other than 0 or 1 throws and leaves the current type unchanged.
     */
    public void setType(int nType) throws Exception {
        switch (nType) {
        case 0: m_Type = EType.EMAIL; break;
        case 1: m_Type = EType.DOMAIN; break;
        default: throw new Exception("Invalid type["+nType+"]");
        }
    }
    
    public EType getType() { return m_Type; }
    
    public void setFrom(String strFrom) {
        m_strFrom = strFrom;
    }
    public String getFrom() { return m_strFrom; }
    
    public int getTime() { return m_nTime; }
}

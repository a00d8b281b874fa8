/*
 * Names the four rule kinds, each paired with a lowercase string id that getId returns.
 */
package cn.calrania.sentinel.jdbc.domain;

public enum SentinelRuleType{

    FLOW("flow"),
    DEGRADE("degrade"),
    SYSTEM("system"),
    AUTHORITY("authority");

    String id;

    private SentinelRuleType(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }
}

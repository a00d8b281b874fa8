package cn.calrania.sentinel.jdbc.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

/**
 * One stored row: the JSON of all rules of one type for an app id, namespace and profile.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
public class SentinelRule {

    @Id
    @GeneratedValue
    private Long id;

    @Enumerated(EnumType.STRING)
    private SentinelRuleType ruleType;

    private String appId;

    private String namespace;

    private String profile;

    @Lob
    private String value;

    @CreationTimestamp
    private Date createdDate;

}

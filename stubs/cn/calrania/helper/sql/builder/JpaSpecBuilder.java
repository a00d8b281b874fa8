/*
 * Stand-in for JpaSpecBuilder from the maker's helper library, which cannot be had here. It holds
 * only the members this project calls: each condition given to and() is joined with AND, and
 * build() returns the joined Spring Data Specification.
 */
package cn.calrania.helper.sql.builder;

import org.springframework.data.jpa.domain.Specification;

public class JpaSpecBuilder<T> {

    private Specification<T> specification = Specification.where(null);

    public static <T> JpaSpecBuilder<T> newInstance() {
        return new JpaSpecBuilder<>();
    }

    public JpaSpecBuilder<T> and(Specification<T> condition) {
        specification = specification.and(condition);
        return this;
    }

    public Specification<T> build() {
        return specification;
    }

}

/*
 * Jackson-bound configuration record: string, number and flag settings plus a list of variable
 * names, a string map and a list of Sub entries, all filled through setters and read back through
 * getters. Unknown JSON properties are dropped on read and null fields are left out on write. Two
 * hash values are offered, each computed over a different subset of the fields.
 */
package com.telbetix.kokos.sdk.events.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class A37Config {

    private String id;
    private Long ttl;
    private String pgm;
    private String exit;
    private String usr;
    private String env;
    private Boolean active;
    private List<String> evtVariables;
    private Map<String, String> listenerCfg;
    private List<Sub> subs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTtl() {
        return ttl;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public String getPgm() {
        return pgm;
    }

    public void setPgm(String pgm) {
        this.pgm = pgm;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getUsr() {
        return usr;
    }

    public void setUsr(String usr) {
        this.usr = usr;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public List<String> getEvtVariables() {
        return evtVariables;
    }

    public void setEvtVariables(List<String> evtVariables) {
        this.evtVariables = evtVariables;
    }

    public Map<String, String> getListenerCfg() {
        return listenerCfg;
    }

    public void setListenerCfg(Map<String, String> listenerCfg) {
        this.listenerCfg = listenerCfg;
    }

    public List<Sub> getSubs() {
        return subs;
    }

    public void setSubs(List<Sub> subs) {
        this.subs = subs;
    }

    @Override
    public int hashCode() {
        // Covers id, ttl, pgm, env, active and evtVariables. Exit, usr, listenerCfg and subs do
        // not affect the value, so two configs that differ only in those fields hash alike.
        return Objects.hash(this.id, this.ttl, this.pgm, this.env, this.active, this.evtVariables);
    }

    /**
     * Narrower hash over id and ttl alone. Two configs with id "a" and ttl 60 return the same
     * value here even when pgm or env differ, while hashCode usually tells them apart.
     */
    public int hashCodeQueue() {
        return Objects.hash(this.id, this.ttl);
    }
}

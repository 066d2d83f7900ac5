/*
 * A plain holder with no Gson annotations, filled through its constructor or setters, whose
 * toString prints the part and the list together.
 */
package net.calvaren.manhealth.model.medical;

import java.util.List;

/**
 * 保存一个body part和其对应要展示的症状列表
 */

public class SymptomOfPartRecord {
    private BodyPartInfo part;
    private List<Symptom> symptoms;

    /**
     * Both references are stored as passed, without copying, so later changes to the caller's list
     * show through getSymptoms.
     */
    public SymptomOfPartRecord(BodyPartInfo part, List<Symptom> symptoms){
        this.part = part;
        this.symptoms = symptoms;
    }

    public BodyPartInfo getPart() {
        return part;
    }

    public void setPart(BodyPartInfo part) {
        this.part = part;
    }

    public List<Symptom> getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(List<Symptom> symptoms) {
        this.symptoms = symptoms;
    }

    @Override
    public String toString() {
        return "SymptomOfPartRecord{" +
                "part=" + part +
                ", symptoms=" + symptoms +
                '}';
    }
}

/*
 * Event pairing a contest id string with the contest object it refers to; both fields are public
 * and final.
 */
package ro.solsabex.virginradio.event;

import ro.solsabex.virginradio.model.ContestData;

public class ContestClickEvent {

    public final String contestId;
    public final ContestData.Contest contest;

    public ContestClickEvent(String contestId, ContestData.Contest contest) {
        this.contestId = contestId;
        this.contest = contest;
    }
}

/*
 * Builds Swiss-system rounds for an ordered list of team ids while avoiding rematches. matchList
 * holds every match already played, rebuilt from roundList at construction. It also collects the
 * tentative matches of the round being built, so listContainsMatchBetweenTeams sees both. pair()
 * runs a greedy top-down pass with a swap fallback and rolls matchList back if no full round
 * exists; pairByOrdered() just pairs neighbours without checking history. When the count is odd,
 * the string of teamsCount + 1 serves as the bye opponent.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SwissPairing {
    private static final Logger LOGGER = Logger.getLogger(SwissPairing.class.getName());
    /**
     * Order matters: the greedy pass starts at index 0 and the bye is searched from the end.
     */
    private List<String> teamList;
    private List<SwissRound> roundList;
    private List<SwissMatch> matchList;
    /**
     * Fixed at construction; later changes to teamList's size are not seen.
     */
    private int teamsCount;
    private int currentRound = 0;

    public SwissPairing(List<String> teams) {
        this(teams, new ArrayList<>());
    }

    public SwissPairing(List<String> teamList, List<SwissRound> roundList) {
        this.matchList = new ArrayList<>();
        this.teamList = teamList;
        teamsCount = teamList.size();
        this.roundList = roundList;
        // Example: two stored rounds make the next pair() build round 3.
        currentRound = roundList.size();
        addAllMatches();
    }

    /**
     * Appends rather than replaces, so calling it without clearing first duplicates history.
     */
    public void addAllMatches() {
        for (SwissRound round : roundList) {
            matchList.addAll(round.getMatchList());
        }
    }

    public SwissRound pair() {
        currentRound += 1;

        final SwissRound round = getNextRoundMatching();
        if (round == null) {
            // Discards the tentative matches the failed attempt left in matchList by rebuilding it
            // from the stored rounds; the failed round is not added to roundList.
            matchList.clear();
            addAllMatches();
            return null;
        }

        roundList.add(round);
        return round;
    }

    public SwissRound pairByOrdered() {
        currentRound += 1;
        SwissRound round = pairOrdered(currentRound);
        roundList.add(round);
        return round;
    }

    public SwissRound pairOrdered(final int round) {
        SwissRound roundDraw = new SwissRound(round);
        // Example: five teams give 0-1 and 2-3 here, then index 4 meets the bye "6"; nothing
        // checks for repeats.
        for (int team = 0; team < teamsCount - 1; team += 2) {
            matchList.add(roundDraw.addMatch(teamList.get(team), teamList.get(team + 1)));
        }
        if (teamsCount % 2 == 1) {
            // odd number of teams, add a bye participant
            matchList.add(roundDraw.addMatch(teamList.get(teamsCount - 1), String.valueOf(teamsCount + 1)));
        }

        return roundDraw;
    }
    /**
     * @param team1 pair name
     * @param team2 pair name
     * @return boolean
     */
    public boolean listContainsMatchBetweenTeams(final String team1, final String team2) {
        // Linear scan over the whole history, including matches already added to the round being
        // built.
        for (final SwissMatch match : matchList) {
            if (match.hasPairs(team1, team2)) {
                return true;
            }
        }
        return false;
    }

    private SwissRound getNextRoundMatching() {
        final SwissRound roundMatch = new SwissRound(currentRound);
        int teamToBeMatched;
        int byeTeamIndex = -1; // teams are indexed from 0
        boolean matchFound = false;
        int team1Index;
        // if there are an odd number of participants, choose someone to have a bye this round
        if (teamsCount % 2 == 1) {
            // odd number of teams, we have to have a bye
            for (teamToBeMatched = teamsCount - 1; teamToBeMatched >= 0; teamToBeMatched--) {
                // Searching from the end gives the bye to the lowest-listed team that has never
                // met the bye id. Example: with five teams, if index 4 already had a bye, index 3
                // gets it. If every team has had one, no bye is added and byeTeamIndex stays -1.
                String candidateBye = teamList.get(teamToBeMatched);
                // has not had a bye yet ?
                if (!listContainsMatchBetweenTeams(candidateBye, String.valueOf(teamsCount + 1))) {
                    // choose the last such team in the list for the bye
                    SwissMatch bye = roundMatch.addMatch(candidateBye, String.valueOf(teamsCount + 1));
                    byeTeamIndex = teamToBeMatched;
                    // The bye enters history at once, so later checks in this round count it.
                    matchList.add(bye); // add the bye as a participant this round
                    break;
                }
            }
        }

        // walk through all the teams and try to match them for this round
        for (team1Index = 0; team1Index < teamsCount; ++team1Index) {
            // look for a canidate game for team1
            final String team1 = teamList.get(team1Index);
            // even number of teams and have a match already
            if (roundMatch.getMatchList().size() == teamsCount / 2 && teamsCount % 2 == 0) {
                // A round is full at teamsCount / 2 matches, or at (teamsCount + 1) / 2 with the
                // bye included: 8 teams give 4, and 7 teams also give 4.
                break;
            }
            // odd number of teams and have a match already
            if (roundMatch.getMatchList().size() == (teamsCount + 1) / 2 && teamsCount % 2 == 1) {
                break;
            }
            // don't schedule a player with a bye (only if odd number of teams)
            if (team1Index == byeTeamIndex) {
                LOGGER.fine("team " + team1 + " bye this round");
                continue;
            }
            // don't schedule a player that already has a game this round
            if (roundMatch.hasMatchForPair(team1)) {
                LOGGER.fine("round " + currentRound + " team " + team1 + " already scheduled");
                continue;
            }
            // get next candidate match for team1
            matchFound = false;
            // Only teams below team1 are tried, nearest first, so higher-listed teams meet the
            // closest opponent they have not played yet.
            for (teamToBeMatched = team1Index + 1; teamToBeMatched < teamsCount; ++teamToBeMatched) {
                final String team2 = teamList.get(teamToBeMatched);
                if (teamToBeMatched == byeTeamIndex) {
                    LOGGER.fine(team2 + " bye this round");
                } else if (roundMatch.hasMatchForPair(team2)) {
                    LOGGER.fine("round " + currentRound + " team " + team2 + " already scheduled");
                } else if (listContainsMatchBetweenTeams(team1, team2)) {
                    LOGGER.fine("round " + currentRound + " game " + team1 + " - " + team2 + " exists");
                } else {
                    // have a candidate match
                    final SwissMatch match = roundMatch.addMatch(team1, team2);
                    matchList.add(match);
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                LOGGER.fine("round " + currentRound + " need to switch team for " + team1 + " we have " + roundMatch.getMatchList().size() + " games");
                // No fresh opponent is left below team1, so an earlier match of this round is
                // broken up, newest first, and its two teams are re-paired with team1 and one
                // unscheduled team2.
                for (int oldGame = roundMatch.getMatchList().size() - 1; oldGame >= 0; --oldGame) {
                    final SwissMatch game = roundMatch.getMatchList().get(oldGame);
                    final String oldPair1 = game.getTeam1();
                    final String oldPair2 = game.getTeam2();
                    // The old match is usable only if team1 has not met at least one of its two
                    // teams.
                    if (!listContainsMatchBetweenTeams(team1, oldPair1) || !listContainsMatchBetweenTeams(team1, oldPair2)) {
                        // Candidates come from the bottom of the list; any unscheduled team2 is
                        // still waiting for an opponent this round.
                        for (int ito = teamsCount - 1; ito >= 0; --ito) {
                            final String team2 = teamList.get(ito);
                            if (roundMatch.hasMatchForPair(team2)) {
                                LOGGER.fine("round " + currentRound + " switch team " + team2 + " already scheduled");
                            } else if (team2.equals(team1) || ito == byeTeamIndex || team2.equals(oldPair1) || team2.equals(oldPair2)) {
                                LOGGER.fine("round " + currentRound + " switch team " + team2 + " is either the best score, bye, wid or bid");
                            } else {
                                LOGGER.fine("round " + currentRound + " candidate switch player " + team2);
                                // First layout: oldPair2 meets team2 and oldPair1 meets team1.
                                // Worked case: list A, B, C, D with history C-D only. A-B is built
                                // first, then C finds no fresh opponent. A-B is broken, D is the
                                // candidate, and B-D plus A-C replace it. At D the round then
                                // holds 2 matches and is full.
                                if (!listContainsMatchBetweenTeams(oldPair2, team2) && !listContainsMatchBetweenTeams(oldPair1, team1)) {
                                    LOGGER.fine("pairing remove game " + game);
                                    // getMatchList returns a read-only view, so the round's list
                                    // is copied, edited and set back.
                                    final List<SwissMatch> mathces = new ArrayList<>(roundMatch.getMatchList());
                                    mathces.remove(oldGame);
                                    roundMatch.setMatchList(mathces);
                                    // List.remove uses SwissMatch.equals, so the first history
                                    // entry with the same team order is removed.
                                    matchList.remove(game);
                                    // game removed
                                    final SwissMatch gameOldPair1 = roundMatch.addMatch(oldPair2, team2);
                                    matchList.add(gameOldPair1);
                                    final SwissMatch gameNewPair = roundMatch.addMatch(oldPair1, team1);
                                    matchList.add(gameNewPair);
                                } else {
                                    // The second layout, oldPair1 with team2 and oldPair2 with
                                    // team1, is used only if both of its games are new; otherwise
                                    // the next candidate is tried.
                                    if (listContainsMatchBetweenTeams(oldPair1, team2) || listContainsMatchBetweenTeams(oldPair2, team1)) {
                                        continue;
                                    }
                                    LOGGER.fine("pairing remove game " + game);
                                    final List<SwissMatch> mathces = new ArrayList<>(roundMatch.getMatchList());
                                    mathces.remove(oldGame);
                                    roundMatch.setMatchList(mathces);
                                    matchList.remove(game);
                                    final SwissMatch gameOldPair2 = roundMatch.addMatch(oldPair1, team2);
                                    matchList.add(gameOldPair2);
                                    final SwissMatch gameNewPair2 = roundMatch.addMatch(oldPair2, team1);
                                    matchList.add(gameNewPair2);
                                }
                                // The round is now one match larger, and the outer loop resumes at
                                // the next team1.
                                matchFound = true;
                                break;
                            }
                        }
                        if (matchFound) {
                            break;
                        }
                    }
                }
                if (!matchFound) {
                    LOGGER.warning("could not match all teams. not enough teams ?");
                    return null;
                }
            }
        }
        moveByeMatchToEnd(roundMatch);
        return roundMatch;
    }

    // moves the first match of the round (the bye when the team count is odd) to the end of the list
    private void moveByeMatchToEnd(final SwissRound roundMatch) {
        // With an odd count the list is copied, because getMatchList is read-only, and set back
        // with the first match last.
        if (roundMatch != null && teamsCount % 2 == 1) {
            final List<SwissMatch> mathces = new ArrayList<>(roundMatch.getMatchList());
            final SwissMatch byeMatch = mathces.get(0);
            mathces.remove(byeMatch);
            mathces.add(byeMatch);
            roundMatch.setMatchList(mathces);
            this.matchList.add(byeMatch);
        }
    }
}

package DradaTix;

/** What a batch of writes to Snowflake shares: the session, and the stage it loads through once resolved. */
class JobContext {
    private final SessionState state;
    private StageInfo stageInfo;

    JobContext(SessionState state) {
        this.state = state;
    }

    SessionState getState() {
        return state;
    }

    StageInfo getStageInfo() {
        return stageInfo;
    }

    void setStageInfo(StageInfo stageInfo) {
        this.stageInfo = stageInfo;
    }
}

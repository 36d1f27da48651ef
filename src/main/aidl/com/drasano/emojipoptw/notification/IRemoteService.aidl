package com.drasano.emojipoptw.notification;

// What GameActivity tells NotifyService: the activity a notification opens, and the current quiz.
interface IRemoteService {
    void setResultComponent(String packageName, String className);
    void setQuiz(String quizJson);
}
